package com.soldalia.simplecollage.model

import android.net.Uri

/** A source image. */
class Photo(
    val uri: Uri,
    val name: String,
    var rotation: Int = 0,
    var aspect: Float = 0f   // width/height; 0 until known
)
