/*
 * Each mode sets auto layout's maximum grid side and a file prefix; defaults() gives CONTACT name
 * labels and tight spacing.
 */
package com.soldalia.simplecollage.model

enum class Mode(val key: String, val title: String, val maxDim: Int, val filePrefix: String) {
    COLLAGE("collage", "Collage", 5, "Collage"),
    CONTACT("contact", "Contact Sheet", 20, "ContactSheet");

    fun defaults(): Settings = Settings().apply {
        if (this@Mode == CONTACT) {
            labels = Labels.NAMES
            spacing = Spacing.TIGHT
        }
    }
}
