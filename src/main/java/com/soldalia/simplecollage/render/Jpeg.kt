/*
 * Rewrites the JPEG density fields in place, but only when the bytes start with SOI, then an APP0
 * marker, then the JFIF identifier; any other input is left untouched.
 */
package com.soldalia.simplecollage.render

import kotlin.text.Charsets

/** Patch the JFIF APP0 density fields. */
object Jpeg {
    fun setDpi(b: ByteArray, dpi: Int) {
        if (b.size <= 18) return
        if (b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) return           // SOI
        if (b[2] != 0xFF.toByte() || b[3] != 0xE0.toByte()) return           // APP0
        if (String(b, 6, 4, Charsets.US_ASCII) != "JFIF") return
        b[13] = 1                                                             // units: 1 = dpi
        // Each density is two bytes, high byte first, so 300 dpi is stored as 1 and 44.
        b[14] = (dpi ushr 8).toByte(); b[15] = dpi.toByte()
        b[16] = (dpi ushr 8).toByte(); b[17] = dpi.toByte()
    }
}
