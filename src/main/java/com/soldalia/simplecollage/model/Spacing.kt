/*
 * Preset page margin and gap sizes in millimetres, with display labels.
 */
package com.soldalia.simplecollage.model

enum class Spacing(val label: String, val marginMm: Float, val gapMm: Float) {
    TIGHT("Small", 5f, 1.5f),
    NORMAL("Medium", 8f, 3f),
    WIDE("Large", 12f, 6f),
}
