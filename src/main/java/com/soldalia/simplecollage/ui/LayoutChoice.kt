package com.soldalia.simplecollage.ui

import com.soldalia.simplecollage.model.Suggestion

// SKELETON: to be written (issue 4).
sealed class LayoutChoice {
    object Auto : LayoutChoice()
    data class Fixed(val cols: Int, val rows: Int) : LayoutChoice()
    data class Pages(val s: Suggestion) : LayoutChoice()
    object Custom : LayoutChoice()
}
