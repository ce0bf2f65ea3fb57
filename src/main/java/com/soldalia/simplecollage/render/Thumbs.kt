package com.soldalia.simplecollage.render

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.soldalia.simplecollage.model.Photo

// SKELETON: to be written (issue 4).
object Thumbs {
    fun get(uri: Uri): Bitmap? = TODO()
    suspend fun preload(ctx: Context, photos: List<Photo>, onEach: () -> Unit): Unit = TODO()
}
