package com.soldalia.simplecollage.model

/**
 * A layout suggestion for [request]: [pages] pages, each a [cols]×[rows] grid
 * with cells of [cellWMm]×[cellHMm] mm.
 */
data class Suggestion(
    val request: Int, val pages: Int, val cols: Int, val rows: Int,
    val cellWMm: Float, val cellHMm: Float,
)
