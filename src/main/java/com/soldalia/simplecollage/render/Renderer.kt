package com.soldalia.simplecollage.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.soldalia.simplecollage.model.Geometry
import com.soldalia.simplecollage.model.Labels
import com.soldalia.simplecollage.model.Photo
import com.soldalia.simplecollage.model.Plan
import com.soldalia.simplecollage.model.Settings

/** Lays out a page as drawing operations in page units (mm) and draws them on a canvas. */
object Renderer {

    /** Label text size in a full-height strip (Geometry.LABEL_MM); a squeezed strip shrinks it. */
    private const val LABEL_TEXT_MM = 4.2f
    /** Used when a label is too wide: plain dots, since the PDF's text keeps only Latin-1. */
    private const val ELLIPSIS = "..."
    private const val BOX_MM = 0.25f
    private val BOX_COLOR = Color.rgb(154, 160, 166)     // 0.604 0.627 0.651, as in the PDF
    private val MARK_COLOR = Color.rgb(189, 193, 198)
    private val EMPTY_COLOR = Color.rgb(241, 243, 244)

    /** The operations of page [page]: each photo in its cell, then its label and its box. */
    fun ops(page: Int, photos: List<Photo>, s: Settings, plan: Plan): List<Op> {
        val cells = Geometry.cells(s, plan.cols, plan.rows)
        val out = ArrayList<Op>()
        // The last page may hold fewer photos than it has cells.
        val first = page * plan.perPage
        for (k in 0 until minOf(plan.perPage, photos.size - first)) {
            val i = first + k
            val cell = cells[k]
            val strip = Geometry.labelFor(s, cell.height())
            out.add(ImageOp(photos[i], i, RectF(cell.left, cell.top, cell.right, cell.bottom - strip)))
            val text = when (s.labels) {
                Labels.NONE -> null
                Labels.NUMBERS -> "${i + 1}"
                Labels.NAMES -> photos[i].name
            }
            if (text != null) out.add(LabelOp(text, cell.centerX(), cell.bottom - strip / 2f,
                cell.width() * 0.86f, LABEL_TEXT_MM * strip / Geometry.LABEL_MM))
            if (s.borders) out.add(BoxOp(RectF(cell)))
        }
        return out
    }

    /** The photo's own rotation, on top of a quarter turn when auto-rotate finds the bitmap as it
     *  is upright in a wide area or wide in an upright one. Squares match either. */
    fun rotationFor(photo: Photo, pw: Int, ph: Int, area: RectF, s: Settings): Int {
        val deg = photo.rotation
        if (!s.autoRotate) return deg
        val mismatch = (pw > ph && area.width() < area.height()) || (pw < ph && area.width() > area.height())
        return if (mismatch) (deg + 90) % 360 else deg
    }

    /** Maps the bitmap's pixels onto [area]: turned by [deg] about its centre, scaled to fit
     *  inside (or, with [fill], to cover) the area, centred on it. */
    fun placement(pw: Int, ph: Int, deg: Int, area: RectF, fill: Boolean): Matrix {
        val turned = deg % 180 != 0
        val w = (if (turned) ph else pw).toFloat()
        val h = (if (turned) pw else ph).toFloat()
        val sx = area.width() / w
        val sy = area.height() / h
        val k = if (fill) maxOf(sx, sy) else minOf(sx, sy)
        return Matrix().apply {
            setTranslate(-pw / 2f, -ph / 2f)
            postRotate(deg.toFloat())
            postScale(k, k)
            postTranslate(area.centerX(), area.centerY())
        }
    }

    /** Black label text of [size] (in the canvas's units). */
    fun labelPaint(size: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = size
    }

    /** [text] as it is when it fits [maxW]; otherwise as much of it as fits with an ellipsis. */
    fun fitText(text: String, paint: Paint, maxW: Float): String {
        if (paint.measureText(text) <= maxW) return text
        val room = maxW - paint.measureText(ELLIPSIS)
        val n = if (room > 0f) paint.breakText(text, true, room, null) else 0
        return text.take(n).trimEnd() + ELLIPSIS
    }

    /**
     * Draws [ops] in pixels, [scale] pixels to a page unit; each photo is clipped to its area.
     * [cropMarks] (preview, thumbnail): every photo area gets grey corner marks under the photo,
     * and an area whose bitmap is missing (a preview not loaded yet) a light grey fill, so the
     * page shows where each photo goes. Without it (export) a missing photo stays blank.
     * [stretch] (export): the bitmaps were decoded for this drawing at the size their areas need;
     * each is stretched across its area and then recycled. Without it the bitmaps are shared
     * preview bitmaps (Thumbs' cache), drawn the same way and left alone.
     */
    fun drawCanvas(
        c: Canvas, scale: Float, ops: List<Op>, s: Settings,
        bitmapFor: (ImageOp) -> Bitmap?, cropMarks: Boolean, stretch: Boolean,
    ) {
        val image = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val label = labelPaint(LABEL_TEXT_MM * scale)
        val empty = Paint().apply { color = EMPTY_COLOR }
        for (op in ops) when (op) {
            is ImageOp -> {
                val r = op.area.scaled(scale)
                val bmp = bitmapFor(op)
                if (cropMarks) {
                    if (bmp == null) c.drawRect(r, empty)
                    cornerMarks(c, r, line)
                }
                if (bmp == null) continue
                val m = placement(bmp.width, bmp.height, rotationFor(op.photo, bmp.width, bmp.height, op.area, s), op.area, s.fill)
                m.postScale(scale, scale)
                c.save()
                c.clipRect(r)
                c.drawBitmap(bmp, m, image)
                c.restore()
                if (stretch) bmp.recycle()
            }
            is LabelOp -> {
                label.textSize = op.sizeMm * scale
                val txt = fitText(op.text, label, op.maxW * scale)
                // As in the PDF: centred on cx, the baseline 0.35 of the size below cy.
                c.drawText(txt, op.cx * scale - label.measureText(txt) / 2f,
                    op.cy * scale + label.textSize * 0.35f, label)
            }
            is BoxOp -> {
                line.color = BOX_COLOR
                line.strokeWidth = BOX_MM * scale
                c.drawRect(op.rect.scaled(scale), line)
            }
        }
    }

    /** Short hairline marks at the four corners of [r]. */
    private fun cornerMarks(c: Canvas, r: RectF, p: Paint) {
        p.color = MARK_COLOR
        p.strokeWidth = 0f
        val d = minOf(r.width(), r.height()) / 5f
        for ((x, dx) in listOf(r.left to d, r.right to -d)) for ((y, dy) in listOf(r.top to d, r.bottom to -d)) {
            c.drawLine(x, y, x + dx, y, p)
            c.drawLine(x, y, x, y + dy, p)
        }
    }

    private fun RectF.scaled(k: Float) = RectF(left * k, top * k, right * k, bottom * k)
}
