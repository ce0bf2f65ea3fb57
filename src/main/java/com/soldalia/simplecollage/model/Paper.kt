/*
 * Standard paper sizes in millimetres, each with width below height, plus a display label.
 */
package com.soldalia.simplecollage.model

enum class Paper(val label: String, val wMm: Float, val hMm: Float) {
    A4("A4", 210f, 297f),
    A3("A3", 297f, 420f),
    A5("A5", 148f, 210f),
    LETTER("Letter", 215.9f, 279.4f),
    LEGAL("Legal", 215.9f, 355.6f),
    PHOTO_4X6("4×6 in", 101.6f, 152.4f),
    PHOTO_5X7("5×7 in", 127f, 177.8f)
}
