package com.soldalia.simplecollage.render

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import com.soldalia.simplecollage.model.Photo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The preview bitmaps of the photos, decoded small and kept in a memory cache keyed by Uri. */
object Thumbs {
    /** The longer side of a preview, in pixels. */
    private const val PREVIEW_PX = 512

    /** Sized in kilobytes: an eighth of the memory the app may use. */
    private val cache = object : LruCache<Uri, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: Uri, value: Bitmap) = value.allocationByteCount / 1024
    }

    /** Uris that loadMissing is loading now; touched on the main thread only. */
    private val loading = HashSet<Uri>()

    /** The cached preview, or null when it is not loaded (yet). */
    fun get(uri: Uri): Bitmap? = cache.get(uri)

    /** Loads each photo's preview off the main thread, recording its aspect, and calls [onEach] after each. */
    suspend fun preload(ctx: Context, photos: List<Photo>, onEach: () -> Unit) {
        for (p in photos) {
            load(ctx, p)
            onEach()
        }
    }

    /**
     * Loads the previews that are not cached, such as those of photos restored from a saved
     * project, in [scope] (a main-thread scope); [onEach] runs as each arrives. Photos already being
     * loaded are not asked for twice.
     */
    fun loadMissing(scope: CoroutineScope, ctx: Context, photos: List<Photo>, onEach: () -> Unit) {
        val todo = photos.filter { get(it.uri) == null && loading.add(it.uri) }
        if (todo.isEmpty()) return
        scope.launch {
            try {
                for (p in todo) if (load(ctx, p) != null) onEach()
            } finally {
                loading.removeAll(todo.map { it.uri }.toSet())
            }
        }
    }

    /** The preview of [p], decoded on an IO thread when not cached; its width/height becomes p.aspect. */
    private suspend fun load(ctx: Context, p: Photo): Bitmap? {
        val bmp = get(p.uri)
            ?: withContext(Dispatchers.IO) { Images.decode(ctx, p.uri, PREVIEW_PX, false) }?.also { cache.put(p.uri, it) }
        if (bmp != null) p.aspect = bmp.width.toFloat() / bmp.height
        return bmp
    }
}
