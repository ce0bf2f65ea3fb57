package com.soldalia.simplecollage.model

/** Resolved grid + page count for a photo set under given settings. */
data class Plan(val cols: Int, val rows: Int, val pages: Int) {
    /**
     * Capacity of one page; the last page may hold fewer photos.
     */
    val perPage: Int get() = cols * rows
}
