package com.soldalia.simplecollage.ui

import com.soldalia.simplecollage.model.Suggestion

/** One entry of the layout list: the automatic grid, a fixed grid (across × down), a page-count suggestion, or the custom dialog. */
sealed class LayoutChoice {
    object Auto : LayoutChoice()
    data class Fixed(val cols: Int, val rows: Int) : LayoutChoice()
    data class Pages(val s: Suggestion) : LayoutChoice()
    object Custom : LayoutChoice()
}
