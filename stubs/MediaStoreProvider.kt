// Stands in for the phone's media store (the "media" content provider behind MediaStore), whose
// queries answer null under Robolectric: rows in SQLite, files under the phone storage.
package com.soldalia.simplecollage.stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Collections are the second path segment of content://media/<volume>/<images|downloads|file>/...;
 * "file" holds every row. An item Uri ends in its _id. Pending rows are left out of collections.
 * A row inserted with a _data path keeps it (a file a test made); otherwise its file is made at
 * <storage>/<relative path>/<display name>, renamed "name (1).ext" if taken.
 */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // The last test's store is closed here, as nothing else ends a provider.
        last?.close()
        db = SQLiteDatabase.create(null).also { last = it }
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, " +
            "_display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, " +
            "date_modified INTEGER, _data TEXT)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val cv = ContentValues(values)
        val file = cv.getAsString(MediaColumns.DATA)?.let(::File) ?: freeFile(
            File(Environment.getExternalStorageDirectory(), cv.getAsString(MediaColumns.RELATIVE_PATH) ?: ""),
            cv.getAsString(MediaColumns.DISPLAY_NAME),
        ).also { it.parentFile!!.mkdirs(); it.createNewFile() }
        cv.put(MediaColumns.DATA, file.path)
        cv.put(MediaColumns.DISPLAY_NAME, file.name)
        if (!cv.containsKey(MediaColumns.DATE_MODIFIED)) cv.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
        cv.put("collection", uri.pathSegments[1])
        val id = db.insert("files", null, cv)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    private fun freeFile(dir: File, name: String): File {
        val base = name.substringBeforeLast('.')
        var f = File(dir, name); var n = 1
        while (f.exists()) f = File(dir, "$base (${n++})${name.removePrefix(base)}")
        return f
    }

    /** The rows [uri] names, narrowed by the caller's own selection. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val (own, ownArgs) = when {
            id != null -> "_id = ?" to arrayOf(id.toString())
            uri.pathSegments[1] == "file" -> "is_pending = 0" to emptyArray()
            else -> "collection = ? AND is_pending = 0" to arrayOf(uri.pathSegments[1])
        }
        return (if (selection.isNullOrBlank()) own else "$own AND ($selection)") to ownArgs + args.orEmpty()
    }

    private fun select(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                       sort: String?, limit: String?): Cursor {
        val (w, a) = where(uri, selection, args)
        return db.query("files", projection, w, a, null, null, sort, limit)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        select(uri, projection, selection, selectionArgs, sortOrder, null)

    /**
     * This stub ignores cancellationSignal. It also ignores any pending-match argument, so
     * collection queries always leave out pending rows. The real media provider stops a cancelled
     * query and returns pending rows when MediaStore.QUERY_ARG_MATCH_PENDING asks for them.
     */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val q = queryArgs ?: Bundle.EMPTY
        val desc = q.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
        val sort = q.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)
            ?.joinToString { if (desc) "$it DESC" else it } ?: q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER)
        val limit = q.getInt(ContentResolver.QUERY_ARG_LIMIT).takeIf { it > 0 }?.toString()
        return select(uri, projection, q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), sort, limit)
    }

    private fun first(uri: Uri, column: String): String? =
        select(uri, arrayOf(column), null, null, null, "1").use { if (it.moveToFirst()) it.getString(0) else null }

    override fun getType(uri: Uri): String? = first(uri, MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = first(uri, MediaColumns.DATA) ?: throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * This stub only changes the row's columns. On the real media provider, changing the display
     * name or relative path also moves the file, but here the file stays where it was.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (w, a) = where(uri, selection, selectionArgs)
        return db.update("files", values, w, a)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        select(uri, arrayOf(MediaColumns.DATA), selection, selectionArgs, null, null)
            .use { while (it.moveToNext()) File(it.getString(0)).delete() }
        val (w, a) = where(uri, selection, selectionArgs)
        return db.delete("files", w, a)
    }

    private companion object { var last: SQLiteDatabase? = null }
}
