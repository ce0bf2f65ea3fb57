package com.soldalia.simplecollage.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Log
import kotlin.math.roundToInt

object Images {
    /** Decode a content Uri with a software allocator, downsampled during decode so that
     *  the shorter side (fill) or the longer side fits needPx. Never scales up.
     *  Returns null when decoding fails or runs out of memory. */
    fun decode(ctx: Context, uri: Uri, needPx: Int, fill: Boolean): Bitmap? = try {
        val src = ImageDecoder.createSource(ctx.contentResolver, uri)
        ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val w = info.size.width; val h = info.size.height
            val base = if (fill) minOf(w, h) else maxOf(w, h)
            val scale = needPx.toFloat() / base
            // Only downsamples; a smaller image is kept at its own size. Example: 4000x3000 with
            // needPx 1000 and fill gives base 3000, scale 0.333 and a 1333x1000 target.
            if (scale < 1f) decoder.setTargetSize(
                maxOf(1, (w * scale).roundToInt()), maxOf(1, (h * scale).roundToInt())
            )
        }
    } catch (e: Exception) {
        Log.w("SimpleCollage", "decode failed $uri", e)
        null
    } catch (e: OutOfMemoryError) {
        null
    }
}
