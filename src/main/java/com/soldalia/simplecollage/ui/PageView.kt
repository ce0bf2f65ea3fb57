package com.soldalia.simplecollage.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.render.ImageOp
import com.soldalia.simplecollage.render.Op
import com.soldalia.simplecollage.render.Renderer
import com.soldalia.simplecollage.render.Thumbs
import kotlin.math.abs
import kotlin.math.min

/** One page of the preview: the page drawn by Renderer from the previews, fitted on a white sheet; a tap on a photo opens its actions. */
class PageView(private val activity: EditorActivity) : View(activity) {
    private var page = 0
    /** Where the page sits in the view, in pixels, and pixels per page unit; set by fit(). */
    private val sheet = RectF()
    private var scale = 0f
    private val white = Paint().apply { color = Color.WHITE }
    private val swapMark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * activity.dp
        color = ContextCompat.getColor(activity, R.color.accent)
    }
    private val slop = ViewConfiguration.get(activity).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    init {
        setBackgroundColor(ContextCompat.getColor(activity, R.color.canvas_bg))
    }

    fun setPage(i: Int) {
        page = i
        contentDescription = "Page ${i + 1}"
    }

    /** Fits the page, centred with a small margin; false when the view has no room yet. */
    private fun fit(): Boolean {
        val s = activity.s
        val margin = 12 * activity.dp
        scale = min((width - 2 * margin) / s.pageW, (height - 2 * margin) / s.pageH)
        val w = s.pageW * scale
        val h = s.pageH * scale
        sheet.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        return scale > 0f
    }

    private fun ops(): List<Op> = Renderer.ops(page, activity.photos, activity.s, activity.plan)

    override fun onDraw(c: Canvas) {
        if (!fit()) return
        val ops = ops()
        val images = ops.filterIsInstance<ImageOp>()
        c.drawRect(sheet, white)
        c.save()
        c.translate(sheet.left, sheet.top)
        c.clipRect(0f, 0f, sheet.width(), sheet.height())
        Renderer.drawCanvas(c, scale, ops, activity.s, { Thumbs.get(it.photo.uri) }, cropMarks = true, stretch = false)
        images.firstOrNull { it.index == activity.swapFrom }?.area?.let { a ->
            c.drawRect(a.left * scale, a.top * scale, a.right * scale, a.bottom * scale, swapMark)
        }
        c.restore()
        // Photos restored from a saved project have no preview yet; loadMissing skips the cached ones.
        Thumbs.loadMissing(activity.lifecycleScope, activity.applicationContext, images.map { it.photo }) {
            activity.onThumbLoaded()
        }
    }

    /** A touch that lifts where it went down is a tap; the photo under it is found in page units. */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y }
            MotionEvent.ACTION_UP -> if (abs(e.x - downX) < slop && abs(e.y - downY) < slop) {
                performClick()
                if (!fit()) return true
                val u = (e.x - sheet.left) / scale
                val v = (e.y - sheet.top) / scale
                ops().filterIsInstance<ImageOp>().firstOrNull { it.area.contains(u, v) }
                    ?.let { activity.onPhotoTap(it.index) }
            }
        }
        return true
    }
}
