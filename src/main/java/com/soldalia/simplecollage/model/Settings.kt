/*
 * Holds a project's mutable paper and layout options. toJson and readJson round-trip them under
 * their field names. readJson keeps the current value for any missing or invalid key and clamps
 * counts. copy uses this round-trip to build an independent instance.
 */
package com.soldalia.simplecollage.model

import org.json.JSONObject

/**
 * User-chosen paper, spacing and layout settings, stored with each project.
 */
class Settings {
    var paper       = Paper.A4
    var landscape   = false
    var auto        = true
    var autoPages   = 1
    var cols        = 3
    var rows        = 3
    var spacing     = Spacing.NORMAL
    var fill        = false
    var borders     = false
    var autoRotate  = true
    var labels      = Labels.NONE

    val marginMm: Float get() = spacing.marginMm
    val gapMm   : Float get() = spacing.gapMm

    /**
     * For example, paper with wMm 210 and hMm 297 gives pageW 297 and pageH 210 in landscape.
     */
    val pageW get() = if (landscape) paper.hMm else paper.wMm
    val pageH get() = if (landscape) paper.wMm else paper.hMm

    val paperName get() = "${paper.label} ${if (landscape) "Landscape" else "Portrait"}"

    fun toJson(): JSONObject = JSONObject()
        .put("paper", paper.name).put("landscape", landscape)
        .put("auto", auto).put("autoPages", autoPages)
        .put("cols", cols).put("rows", rows)
        .put("spacing", spacing.name).put("fill", fill)
        .put("labels", labels.name).put("borders", borders).put("autoRotate", autoRotate)

    fun readJson(o: JSONObject) {
        // A missing or unknown name makes valueOf throw, and the current value is kept.
        paper     = runCatching { Paper.valueOf(o.optString("paper")) }.getOrDefault(paper)
        landscape = o.optBoolean("landscape", landscape)
        auto      = o.optBoolean("auto", auto)
        // For example, a stored 0 becomes 1, and a stored cols of 25 becomes 20.
        autoPages = o.optInt("autoPages", autoPages).coerceAtLeast(1)
        cols      = o.optInt("cols", cols).coerceIn(1, 20)
        rows      = o.optInt("rows", rows).coerceIn(1, 20)
        spacing   = runCatching { Spacing.valueOf(o.optString("spacing")) }.getOrDefault(spacing)
        fill      = o.optBoolean("fill", fill)
        labels    = runCatching { Labels.valueOf(o.optString("labels")) }.getOrDefault(labels)
        borders   = o.optBoolean("borders", borders)
        autoRotate = o.optBoolean("autoRotate", autoRotate)
    }

    /**
     * Only fields written by toJson and read back by readJson survive a copy or a save.
     */
    fun copy() = Settings().also { it.readJson(toJson()) }
}
