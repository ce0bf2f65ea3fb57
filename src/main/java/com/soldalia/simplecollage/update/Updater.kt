package com.soldalia.simplecollage.update

import android.content.Context
import com.soldalia.simplecollage.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** In-app update check: one small metadata fetch. Best-effort: any failure (offline, timeout,
 * malformed json) just means "no update". */
object Updater {
    /** Blocking - run off the main thread. Returns the release if its version code is above this build's. */
    fun check(ctx: Context): Release? = try {
        val conn = (URL(BuildConfig.UPDATE_URL).openConnection() as HttpURLConnection).apply {
            // Connect and read each time out after 8 s.
            connectTimeout = 8000
            readTimeout = 8000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        val json = conn.inputStream.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
        // The timestamp is saved only after the fetch and parse succeed.
        ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
            .putLong("checked", System.currentTimeMillis()).apply()
        // A missing versionCode or file throws, which gives null. A missing name or notes becomes
        // an empty string. A relative file resolves against the metadata URL, so "app.apk" becomes
        // ".../simpleimage/app.apk".
        Release(
            json.getInt("versionCode"),
            json.optString("versionName"),
            URL(URL(BuildConfig.UPDATE_URL), json.getString("file")).toString(),
            json.optString("notes"),
        ).takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    } catch (e: Throwable) { null }
}
