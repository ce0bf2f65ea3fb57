package com.soldalia.simplecollage.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.soldalia.simplecollage.model.Photo
import com.soldalia.simplecollage.model.Plan
import com.soldalia.simplecollage.model.Settings

// SKELETON: to be written (issue 3).
object Renderer {
    fun ops(page: Int, photos: List<Photo>, s: Settings, plan: Plan): List<Op> = TODO()
    fun rotationFor(photo: Photo, pw: Int, ph: Int, area: RectF, s: Settings): Int = TODO()
    fun placement(pw: Int, ph: Int, deg: Int, area: RectF, fill: Boolean): Matrix = TODO()
    fun labelPaint(size: Float): Paint = TODO()
    fun fitText(text: String, paint: Paint, maxW: Float): String = TODO()
    fun drawCanvas(
        c: Canvas, scale: Float, ops: List<Op>, s: Settings,
        bitmapFor: (ImageOp) -> Bitmap?, cropMarks: Boolean, stretch: Boolean,
    ): Unit = TODO()
}
