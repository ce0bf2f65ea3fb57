/*
 * Writes a PDF to the stream in order and counts every byte written, so each object's starting
 * offset can be recorded. Callers reserve ids with newId, write each object with obj or stream,
 * then call finish once with the root id to append the xref table and trailer.
 */
package com.soldalia.simplecollage.render

import java.io.OutputStream
import java.util.HashMap
import java.util.Locale
import kotlin.text.Charsets

/** PDF 1.4 writer that tracks byte offsets of objects for the xref table. */
class PdfOut(private val out: OutputStream) {
    private var pos = 0L
    private val offsets = HashMap<Int, Long>()
    private var nextId = 1

    init { raw("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n") }   // binary marker line

    fun newId(): Int = nextId++

    private fun raw(s: String) = bytes(s.toByteArray(Charsets.ISO_8859_1))
    private fun bytes(b: ByteArray) { out.write(b); pos += b.size }

    fun obj(id: Int, body: String) {
        offsets[id] = pos
        raw("$id 0 obj\n$body\nendobj\n")
    }

    fun stream(id: Int, dict: String, data: ByteArray) {
        offsets[id] = pos
        raw("$id 0 obj\n<< $dict /Length ${data.size} >>\nstream\n")
        bytes(data)
        raw("\nendstream\nendobj\n")
    }

    fun finish(rootId: Int) {
        val xref = pos
        val sb = StringBuilder("xref\n0 $nextId\n")
        sb.append("0000000000 65535 f \n")
        // Each xref entry is exactly 20 bytes, with the offset padded to ten digits as the xref
        // format requires.
        for (i in 1 until nextId) sb.append("%010d 00000 n \n".format(Locale.US, offsets[i] ?: 0L))
        sb.append("trailer\n<< /Size $nextId /Root $rootId 0 R >>\nstartxref\n$xref\n%%EOF\n")
        raw(sb.toString())
        out.flush()
    }
}
