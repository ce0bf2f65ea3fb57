package com.soldalia.simplecollage.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.model.Geometry
import com.soldalia.simplecollage.model.Mode
import com.soldalia.simplecollage.model.Settings
import kotlin.math.min

/** The layout list: a small picture of each choice's grid with its label; the current one is marked. */
class LayoutAdapter(private val activity: EditorActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private class Holder(val tile: LinearLayout, val picture: GridPicture, val label: TextView) : RecyclerView.ViewHolder(tile)

    /** The fixed collage grids, across × down on portrait paper. */
    private val grids = listOf(1 to 2, 2 to 2, 2 to 3, 3 to 3, 3 to 4)
    private var choices: List<LayoutChoice> = emptyList()
    private var selected = -1

    /** Makes the choices for the mode and the photos and marks the one the settings match. */
    fun rebuild() {
        val s = activity.s
        choices = if (activity.mode == Mode.CONTACT) {
            Geometry.suggestions(activity.photos, s).map { LayoutChoice.Pages(it) } + LayoutChoice.Custom
        } else {
            // On landscape paper the grids turn with it, as the orientation option turns the grid.
            listOf(LayoutChoice.Auto) +
                grids.map { (c, r) -> if (s.landscape) LayoutChoice.Fixed(r, c) else LayoutChoice.Fixed(c, r) } +
                LayoutChoice.Custom
        }
        selected = selectedIndex()
        notifyDataSetChanged()
    }

    /**
     * The choice the settings match, or -1: Auto, or in Contact Sheet mode the suggestion for the
     * requested page count (else the one whose grid the plan uses); a fixed grid equal to the
     * settings' one, else Custom.
     */
    fun selectedIndex(): Int {
        val s = activity.s
        val plan = activity.plan
        if (!s.auto) {
            val fixed = choices.indexOf(LayoutChoice.Fixed(s.cols, s.rows))
            return if (fixed >= 0) fixed else choices.indexOf(LayoutChoice.Custom)
        }
        if (activity.mode != Mode.CONTACT) return choices.indexOf(LayoutChoice.Auto)
        val pages = choices.indexOfFirst { it is LayoutChoice.Pages && it.s.request == s.autoPages }
        return if (pages >= 0) pages
        else choices.indexOfFirst { it is LayoutChoice.Pages && it.s.cols == plan.cols && it.s.rows == plan.rows }
    }

    override fun getItemCount(): Int = choices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ctx = parent.context
        val res = ctx.resources
        val dp = ctx.dp
        val picture = GridPicture(ctx)
        val label = TextView(ctx).apply {
            gravity = Gravity.CENTER
            textSize = 15f
            maxLines = 2
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
        }
        val tile = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.tile_bg)
            val pad = (6 * dp).toInt(); setPadding(pad, pad, pad, pad)
            isClickable = true
            isFocusable = true
            addView(picture, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, res.getDimensionPixelSize(R.dimen.tile_icon)))
            addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // In the two-column grid a tile fills its column; in the row it has the tile width.
        val width = if (res.getBoolean(R.bool.tiles_grid)) ViewGroup.LayoutParams.MATCH_PARENT
        else res.getDimensionPixelSize(R.dimen.tile_width)
        tile.layoutParams = RecyclerView.LayoutParams(width, res.getDimensionPixelSize(R.dimen.tile_height))
            .apply { val m = (4 * dp).toInt(); setMargins(m, m, m, m) }
        return Holder(tile, picture, label)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as Holder
        val choice = choices[position]
        val s = activity.s
        val (cols, rows) = when (choice) {
            // The grid Auto would give on one page.
            is LayoutChoice.Auto -> Geometry.plan(activity.photos, s.copy().apply { auto = true; autoPages = 1 }, activity.mode)
                .let { it.cols to it.rows }
            is LayoutChoice.Fixed -> choice.cols to choice.rows
            is LayoutChoice.Pages -> choice.s.cols to choice.s.rows
            is LayoutChoice.Custom -> s.cols to s.rows
        }
        h.picture.show(s, cols, rows)
        h.label.text = when (choice) {
            is LayoutChoice.Auto -> "Auto"
            is LayoutChoice.Fixed -> "${choice.cols} × ${choice.rows}"
            is LayoutChoice.Pages ->
                "${choice.s.pages} ${if (choice.s.pages == 1) "page" else "pages"}\n${choice.s.cols} × ${choice.s.rows}"
            is LayoutChoice.Custom -> "Custom…"
        }
        h.tile.isSelected = position == selected
        h.tile.setOnClickListener { activity.onLayoutChosen(choice) }
    }

    /** A page of the settings' paper with the cells of a grid. */
    private class GridPicture(ctx: Context) : View(ctx) {
        private var s: Settings? = null
        private var cols = 1
        private var rows = 1
        private val paper = Paint().apply { color = Color.WHITE }
        private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = ctx.dp
            color = ContextCompat.getColor(ctx, R.color.divider)
        }
        private val cell = Paint().apply { color = ContextCompat.getColor(ctx, R.color.primary) }

        fun show(s: Settings, cols: Int, rows: Int) {
            this.s = s; this.cols = cols; this.rows = rows
            invalidate()
        }

        override fun onDraw(c: Canvas) {
            val s = s ?: return
            // Page units to pixels, fitting the page in the view.
            val k = min(width / s.pageW, height / s.pageH)
            c.translate((width - s.pageW * k) / 2, (height - s.pageH * k) / 2)
            c.drawRect(0f, 0f, s.pageW * k, s.pageH * k, paper)
            c.drawRect(0f, 0f, s.pageW * k, s.pageH * k, edge)
            Geometry.cells(s, cols, rows).forEach { r ->
                c.drawRect(r.left * k, r.top * k, r.right * k, r.bottom * k, cell)
            }
        }
    }
}
