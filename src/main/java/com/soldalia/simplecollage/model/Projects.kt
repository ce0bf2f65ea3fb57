/*
 * Stores each collage in the app's private projects directory as an id.json file plus an id.jpg
 * thumbnail that share one id stem. save writes the mode, the settings from Settings.toJson, the
 * photo refs under the short keys u, n, r and a, and an updated timestamp. load reverses this and
 * returns null on any failure. all and allPhotoUris scan the directory and call load for each
 * file.
 */
package com.soldalia.simplecollage.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists collages as small JSON files of photo refs (uri, name, rotation,
 * aspect) plus mode and settings, alongside a cached JPEG thumbnail.
 */
object Projects {

    // ── Paths ──
    private fun dir(ctx: Context): File {
        // The directory is created on every call, so later writes never fail for lack of a parent
        // folder.
        val d = File(ctx.filesDir, "projects")
        d.mkdirs()
        return d
    }
    private fun jsonFile(ctx: Context, id: String) = File(dir(ctx), "$id.json")
    fun thumbFile(ctx: Context, id: String) = File(dir(ctx), "$id.jpg")

    /**
     * The random UUID becomes the filename stem for both the JSON file and the thumbnail.
     */
    fun newId(): String = UUID.randomUUID().toString()

    // ── Save ──
    fun save(ctx: Context, id: String, mode: Mode, s: Settings, photos: List<Photo>) {
        val obj = JSONObject()
            .put("mode", mode.name)
            .put("settings", s.toJson())
            .put("photos", JSONArray().also { a ->
                photos.forEach { p ->
                    a.put(JSONObject().put("u", p.uri.toString()).put("n", p.name)
                        .put("r", p.rotation).put("a", p.aspect.toDouble()))
                }
            })
            .put("updated", System.currentTimeMillis())
        val f = jsonFile(ctx, id)
        // Write to a temp file first, then swap it in
        val tmp = File(f.path + ".tmp")
        // A crash here damages only the .tmp file, and directory scans skip it because its name
        // does not end in ".json".
        tmp.writeText(obj.toString())
        tmp.renameTo(f)
    }

    // ── Load ──
    fun load(ctx: Context, id: String): Project? = runCatching {
        // Any failure here returns null instead of throwing: a missing file, bad JSON, an unknown
        // mode name, or a missing mode, settings or photos key.
        val obj = JSONObject(jsonFile(ctx, id).readText())
        val mode = Mode.valueOf(obj.getString("mode"))
        // Stored settings overwrite the mode's defaults only where keys are present.
        val settings = mode.defaults().apply { readJson(obj.getJSONObject("settings")) }
        val arr = obj.getJSONArray("photos")
        val photos = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Only the uri is required; a missing name, rotation or aspect falls back to "", 0 or
            // 0f.
            Photo(Uri.parse(o.getString("u")), o.optString("n"), o.optInt("r"),
                o.optDouble("a", 0.0).toFloat())
        }
        // A missing timestamp gives 0, so all() sorts that project last.
        Project(id, mode, settings, photos, obj.optLong("updated"))
    }.getOrNull()

    /**
     * Unreadable files and projects with no photos are dropped, and the newest comes first.
     */
    fun all(ctx: Context): List<Project> =
        (dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { load(ctx, it.name.removeSuffix(".json")) }
            .filter { it.photos.isNotEmpty() }
            .sortedByDescending { it.updated }

    fun delete(ctx: Context, id: String) {
        // Each file is deleted independently, so a missing thumbnail doesn't block deleting the
        // JSON file.
        jsonFile(ctx, id).delete(); thumbFile(ctx, id).delete()
    }

    /** Photo URIs referenced by all saved projects. */
    fun allPhotoUris(ctx: Context): List<Uri> =
        (dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { load(ctx, it.name.removeSuffix(".json")) }
            .flatMap { it.photos.map { p -> p.uri } }

    // ── Thumbnails ──
    @Throws(FileNotFoundException::class)
    fun saveThumb(ctx: Context, id: String, bmp: Bitmap) {
        // Any existing thumbnail is overwritten.
        FileOutputStream(thumbFile(ctx, id)).use {
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }
    }

    fun thumb(ctx: Context, id: String): Bitmap? {
        val f = thumbFile(ctx, id)
        // decodeFile also yields null for an undecodable file.
        return if (f.exists()) BitmapFactory.decodeFile(f.path) else null
    }

}
