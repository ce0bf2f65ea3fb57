package com.soldalia.simplecollage.render

import android.graphics.RectF
import com.soldalia.simplecollage.model.Photo

/** A photo drawn into [area]. */
class ImageOp(val photo: Photo, val index: Int, val area: RectF) : Op
