/*
 * Saves output through MediaStore in two steps: create inserts a pending entry under Pictures or
 * Downloads plus the given folder, the caller writes to the returned Uri, then publish clears the
 * pending flag.
 */
package com.soldalia.simplecollage.render

import android.content.Context
import android.net.Uri
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore

object MediaOut {
    fun create(ctx: Context, name: String, mime: String, pictures: Boolean, folder: String): Uri {
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH,
                (if (pictures) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS) + "/" + folder)
            // The entry stays pending until publish sets this flag back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val base = if (pictures) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // If insert returns null, error throws IllegalStateException, so callers never get a null
        // Uri.
        return ctx.contentResolver.insert(base, cv) ?: error("Could not create $name")
    }
    fun publish(ctx: Context, uri: Uri) {
        val cv = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        ctx.contentResolver.update(uri, cv, null, null)
    }
}
