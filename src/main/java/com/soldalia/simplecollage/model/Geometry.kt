/*
 * Works out grid layouts for placing photos on a page. plan and suggestions pick a column and row
 * count, and bestGrid tries each column count and scores it with photoArea. cells turns a grid
 * into cell rectangles. Margin, gap and label sizes always come from marginFor, gapFor and
 * labelFor, so scoring and drawing use the same sizes.
 */
package com.soldalia.simplecollage.model

import android.graphics.RectF
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object Geometry {
    const val LABEL_MM = 6.5f

    /**
     * Returns the median of the known aspects, taking the upper middle value when the count is
     * even; unknown aspects (0) are ignored, and 0.75 is used when none are known.
     */
    fun typicalAspect(photos: List<Photo>): Float {
        val probes = photos.map { it.aspect }.filter { it > 0f }.sorted()
        return if (probes.isEmpty()) 0.75f else probes[probes.size / 2]
    }

    /** Area of one photo fitted into a cell of this grid on this page; -1 if it doesn't fit. Bigger wins. */
    private fun photoArea(cols: Int, rows: Int, s: Settings, aspect: Float): Float {
        val availW = s.pageW - marginFor(s) * 2
        val availH = s.pageH - 2 * marginFor(s)
        val cellW = (availW - (cols - 1) * gapFor(availW, cols, s.gapMm)) / cols
        val cellH = (availH - (rows - 1) * gapFor(availH, rows, s.gapMm)) / rows
        val imgH = cellH - labelFor(s, cellH)
        if (cellW <= 0 || imgH <= 0) return -1f
        // If the cell is wider than the photo, height limits the fit, so area =
        // imgH·(imgH·aspect); otherwise width limits it and area = cellW·(cellW/aspect). For
        // example, a 100×50 image area with aspect 1 gives 50·50 = 2500.
        val cellAspect = cellW / imgH
        return if (cellAspect > aspect) imgH * imgH * aspect else cellW * cellW / aspect
    }

    /** The photo-area-maximizing grid for n photos that also stays within maxDim per page. */
    fun bestGrid(n: Int, s: Settings, aspect: Float, maxDim: Int): Pair<Int, Int> {
        val safeN = max(1, n)
        // Starting grid, returned if no column count beats it; it uses as many columns as allowed.
        var best = min(safeN, maxDim) to ceil(safeN.toFloat() / min(safeN, maxDim)).toInt()
        var bestA = -1f
        for (c in 1..min(safeN, maxDim)) {
            val r = ceil(safeN.toFloat() / c).toInt()
            // Skip grids that would need more rows than maxDim.
            if (r > maxDim) continue
            val a = photoArea(c, r, s, aspect)
            // A grid must beat the best by more than 0.1%, so on near-ties the grid with fewer
            // columns found earlier is kept.
            if (a > bestA * 1.001f) {
                bestA = a
                best = c to r
            }
        }
        return best
    }

    fun plan(photos: List<Photo>, s: Settings, mode: Mode): Plan {
        val n = max(1, photos.size)
        // In manual mode the user's grid is used as given, and only the page count is derived.
        if (!s.auto) return Plan(s.cols, s.rows, pageCount(n, s.cols, s.rows))
        val maxDim = mode.maxDim
        val perPage = maxDim * maxDim
        // Enough pages to fit n at maxDim×maxDim, at least autoPages, capped at n. For example, 30
        // photos in COLLAGE (25 per page) need 2 pages.
        val targetPages = max(s.autoPages, ceil(n / perPage.toFloat()).toInt()).coerceAtMost(n)
        // Continuing the example, 30 photos over 2 pages gives 15 per page for bestGrid.
        val perPageNeeded = ceil(n / targetPages.toFloat()).toInt()
        val (cols, rows) = bestGrid(perPageNeeded, s, typicalAspect(photos), maxDim)
        return Plan(cols, rows, pageCount(n, cols, rows))
    }

    fun suggestions(photos: List<Photo>, s: Settings, max: Int = 5): List<Suggestion> {
        val n = max(1, photos.size)
        val aspect = typicalAspect(photos)
        val maxDim = Mode.CONTACT.maxDim
        val out = mutableListOf<Suggestion>()
        var pages = 1
        // Tries 1, 2, 3… pages, stopping at max suggestions, when pages exceed the photo count, or
        // when a page would hold fewer than 16 photos.
        while (out.size < max) {
            if (pages > n) break
            val per = ceil(n / pages.toFloat()).toInt()
            if (pages > 1 && per < 16) break // stop once fewer than 16 photos would share a page
            val (cols, rows) = bestGrid(per, s, aspect, maxDim)
            val totalPages = pageCount(n, cols, rows)
            // Different page targets can produce the same grid, so only its first occurrence is
            // kept.
            if (out.none { it.cols == cols && it.rows == rows }) {
                val cell = cells(s, cols, rows).first()
                out.add(Suggestion(pages, totalPages, cols, rows, cell.width(), cell.height() - labelFor(s, cell.height())))
            }
            pages++
        }
        return out
    }

    fun pageCount(n: Int, cols: Int, rows: Int): Int {
        return max(1, ceil(n / (cols * rows).toFloat()).toInt())
    }

    /** Gap between cells, shrunk so every cell keeps at least 4 units of space. */
    fun gapFor(avail: Float, count: Int, gap: Float): Float {
        if (count <= 1) return 0f
        // Caps the gap so each cell keeps 4 units. For example, avail 20, count 3, gap 10 gives
        // (20−12)/2 = 4.
        return gap.coerceAtMost(((avail - count * 4f) / (count - 1)).coerceAtLeast(0f))
    }

    /**
     * Limits the margin to a quarter of the shorter side, so at least half of each dimension stays
     * usable.
     */
    fun marginFor(s: Settings): Float = s.marginMm.coerceAtMost(min(s.pageW, s.pageH) / 4f)

    fun labelFor(s: Settings, cellH: Float): Float =
        if (s.labels == Labels.NONE) 0f else min(LABEL_MM, cellH * 0.3f)

    /** Rectangles for every grid cell, row-major. */
    fun cells(s: Settings, cols: Int, rows: Int): List<RectF> {
        val margin = marginFor(s)
        val availW = s.pageW - 2 * margin
        val availH = s.pageH - 2 * margin
        val gapW = gapFor(availW, cols, s.gapMm)
        val gapH = gapFor(availH, rows, s.gapMm)
        // A floor of 0.5 keeps rectangles from being empty when margins and gaps use up the space.
        val cellW = ((availW - (cols - 1) * gapW) / cols).coerceAtLeast(0.5f)
        val cellH = ((availH - (rows - 1) * gapH) / rows).coerceAtLeast(0.5f)
        val out = ArrayList<RectF>(cols * rows)
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val x = margin + c * (cellW + gapW)
                val y = margin + r * (cellH + gapH)
                out.add(RectF(x, y, x + cellW, y + cellH))
            }
        }
        return out
    }
}
