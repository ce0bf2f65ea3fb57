/*
 * Renders collage pages to output. The JPEG path draws each page into one reused bitmap through
 * Renderer and writes one file per page. The PDF path writes objects through PdfOut, embedding
 * each decoded photo as a JPEG image and placing it with a content stream. Both save paths create
 * a MediaStore entry with MediaOut, write to it, publish it, and delete the entry if writing or
 * publishing throws. Progress is reported as (page, total) before each page and as (total, total)
 * at the end; photos that fail to decode are counted rather than aborting. The last two members
 * supply page size and file pass-through for the print service.
 */
package com.soldalia.simplecollage.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.soldalia.simplecollage.model.Paper
import com.soldalia.simplecollage.model.Photo
import com.soldalia.simplecollage.model.Plan
import com.soldalia.simplecollage.model.Settings
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.math.roundToInt

/** Writes JPEG pages and a PDF; print helpers for the UI layer. */
object Exporter {

    /**
     * Page geometry is in millimetres; dividing by this gives inches, so dpi/25.4 converts to
     * pixels and 72/25.4 converts to PDF points.
     */
    private const val MM_PER_INCH = 25.4f

    // --- JPEG files ---------------------------------------------------------------------------

    private fun needPx(op: ImageOp, dpi: Int): Int =
        (maxOf(op.area.width(), op.area.height()) / MM_PER_INCH * dpi).roundToInt().coerceAtLeast(16)

    /**
     * Decode size per cell is the cell's longer side in inches times dpi, at least 16 px; a 100 mm
     * side at 300 dpi asks for 1181 px.
     */
    fun saveJpg(ctx: Context, photos: List<Photo>, s: Settings, plan: Plan, dpi: Int, base: String, folder: String, progress: (Int, Int) -> Unit): SaveResult {
        // Pixels per millimetre; at 300 dpi this is about 11.81, so a 210 mm page width becomes
        // 2480 px.
        val pt = dpi / MM_PER_INCH
        val bmp = try {
            Bitmap.createBitmap((s.pageW * pt).roundToInt(), (s.pageH * pt).roundToInt(), Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            // The whole page must fit in one ARGB bitmap, which can exceed memory at large paper
            // and dpi; the PDF path never allocates a page-sized bitmap, hence the suggestion.
            throw IllegalStateException("Not enough memory for a ${s.paper.label} picture. Try saving as PDF instead.")
        }
        val c = Canvas(bmp)
        var skipped = 0
        // The page bitmap is released even when a page fails; a page whose file could not be
        // written has its MediaStore entry deleted.
        val uris = ArrayList<Uri>(); val names = ArrayList<String>()
        try {
            for (p in 0 until plan.pages) {
                progress(p, plan.pages)
                // The bitmap is shared by every page, so it is cleared first or the previous
                // page's photos would show through.
                c.drawColor(Color.WHITE)
                val ops = Renderer.ops(p, photos, s, plan)
                // A photo that fails to decode increments skipped and gives drawCanvas null for
                // that cell.
                Renderer.drawCanvas(c, pt, ops, s, { op ->
                    Images.decode(ctx, op.photo.uri, needPx(op, dpi), s.fill)
                        ?: run { skipped++; null }
                }, cropMarks = false, stretch = true)
                // With base "trip" and 3 pages this yields trip_page1.jpg to trip_page3.jpg; a
                // single page yields trip.jpg.
                val name = (if (plan.pages > 1) "${base}_page${p + 1}" else base) + ".jpg"
                val baos = ByteArrayOutputStream(1 shl 20)
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, baos)
                val bytes = baos.toByteArray()
                // The DPI stamp is applied to the byte array before it is written, so it is what
                // lands in the file.
                Jpeg.setDpi(bytes, dpi)
                val uri = MediaOut.create(ctx, name, "image/jpeg", true, folder)
                // A failed write or publish removes only this page's entry and rethrows, which
                // ends the loop; files from earlier pages stay saved.
                try {
                    ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                    MediaOut.publish(ctx, uri)
                } catch (e: Exception) { ctx.contentResolver.delete(uri, null, null); throw e }
                uris.add(uri); names.add(name)
            }
            progress(plan.pages, plan.pages)
            return SaveResult(uris, "image/jpeg", "Pictures/$folder", names, skipped)
        } finally { bmp.recycle() }
    }

    // --- PDF ----------------------------------------------------------------------------------

    fun savePdf(
        ctx: Context, photos: List<Photo>, s: Settings, plan: Plan,
        dpi: Int, base: String, folder: String, progress: (Int, Int) -> Unit,
    ): SaveResult {
        val name = "$base.pdf"
        val uri = MediaOut.create(ctx, name, "application/pdf", false, folder)
        val skipped = try {
            // use closes the stream before publish runs, so the document is complete when it
            // becomes visible.
            val n = ctx.contentResolver.openOutputStream(uri)!!.use { os -> writePdf(ctx, photos, s, plan, dpi, os, progress) }
            MediaOut.publish(ctx, uri)
            n
        } catch (e: Exception) { ctx.contentResolver.delete(uri, null, null); throw e }
        return SaveResult(listOf(uri), "application/pdf", "Download/$folder", listOf(name), skipped)
    }

    /** Returns the number of photos that could not be decoded. */
    fun writePdf(
        ctx: Context, photos: List<Photo>, s: Settings, plan: Plan,
        dpi: Int, os: OutputStream, progress: (Int, Int) -> Unit,
    ): Int {
        val pdf = PdfOut(BufferedOutputStream(os, 65536))
        // PDF points per millimetre, about 2.835; a 297 mm page height becomes about 841.9 pt.
        val pt = 72f / MM_PER_INCH
        val pageW = s.pageW * pt
        val pageH = s.pageH * pt

        // Ids are reserved up front because each page object must reference the Pages node, which
        // is only written after all pages are known.
        val catalogRef = pdf.newId(); val pagesRef = pdf.newId(); val fontRef = pdf.newId()
        pdf.obj(fontRef, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val labelPaint = Renderer.labelPaint(4.2f * pt)   // shared; textSize set per label
        var skipped = 0
        val pageRefs = ArrayList<Int>()

        repeat(plan.pages) { p ->
            progress(p, plan.pages)
            val cs = StringBuilder()
            val res = StringBuilder()
            var imgIndex = 0
            for (op in Renderer.ops(p, photos, s, plan)) when (op) {
                is ImageOp -> {
                    // Empty cells are dropped silently and are not counted as skipped.
                    if (op.area.width() <= 0f || op.area.height() <= 0f) continue
                    val bmp = Images.decode(ctx, op.photo.uri, needPx(op, dpi), s.fill)
                        ?: run { skipped++; continue }
                    val pw = bmp.width; val ph = bmp.height
                    val deg = Renderer.rotationFor(op.photo, pw, ph, op.area, s)
                    val jpeg = bmp.toJpeg()
                    val imgRef = pdf.newId()
                    pdf.stream(imgRef, "/Type /XObject /Subtype /Image /Width $pw /Height $ph " +
                            "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg)
                    // Image names restart at Im1 on each page, because each page has its own
                    // resource dictionary.
                    val imName = "Im${++imgIndex}"
                    res.append("/$imName $imgRef 0 R ")

                    // Content stream CTM: maps the unit square onto the rotated image in PDF
                    // points with a y-flip (PDF origin bottom-left). Image space gets its own
                    // y-flip because XObject sample row 0 is the TOP row of the JPEG.
                    val m = Matrix()
                    // Matrix chain: unit square to image pixels (y-flipped so row 0 is on top),
                    // then placement into page millimetres with y down, then to points with y
                    // flipped against pageH. For example, a point 10 mm from the top lands at
                    // 841.9 − 28.35 ≈ 813.5 pt on a 297 mm page.
                    m.setScale(pw.toFloat(), -ph.toFloat()); m.postTranslate(0f, ph.toFloat())
                    m.postConcat(Renderer.placement(pw, ph, deg, op.area, s.fill))
                    m.postScale(pt, -pt); m.postTranslate(0f, pageH)
                    val v = FloatArray(9); m.getValues(v)
                    // The cell rectangle is clipped with re W n, which paints nothing, so any part
                    // of the placed image outside the cell is cut off. Its lower edge uses
                    // area.bottom because PDF y grows upward.
                    cs.append("q ${f(op.area.left * pt)} ${f(pageH - op.area.bottom * pt)} " +
                            "${f(op.area.width() * pt)} ${f(op.area.height() * pt)} re W n ")
                    // Android's value order is scaleX, skewX, transX, skewY, scaleY, transY; PDF's
                    // cm wants a b c d e f. That is why indices 0, 3, 1, 4, 2, 5 are used.
                    cs.append("${f(v[0])} ${f(v[3])} ${f(v[1])} ${f(v[4])} ${f(v[2])} ${f(v[5])} cm " +
                            "/$imName Do Q\n")
                }
                is LabelOp -> {
                    labelPaint.textSize = op.sizeMm * pt
                    val txt = Renderer.fitText(op.text, labelPaint, op.maxW * pt)
                    val tx = op.cx * pt - labelPaint.measureText(txt) / 2f
                    // cy is the label's centre; moving the baseline 0.35 of the text size down the
                    // page roughly centres the glyphs vertically.
                    val ty = pageH - (op.cy * pt + labelPaint.textSize * 0.35f)
                    cs.append("BT /F1 ${f(labelPaint.textSize)} Tf 0 g ${f(tx)} ${f(ty)} Td " +
                            "(${pdfText(txt)}) Tj ET\n")
                }
                is BoxOp -> {
                    val r = op.rect
                    // Grey outline, 0.25 mm wide (about 0.71 pt).
                    cs.append("q 0.604 0.627 0.651 RG ${f(0.25f * pt)} w " +
                            "${f(r.left * pt)} ${f(pageH - r.bottom * pt)} ${f(r.width() * pt)} ${f(r.height() * pt)} re S Q\n")
                }
            }
            val cRef = pdf.newId()
            // Latin-1 turns each character that pdfText keeps into exactly one byte.
            pdf.stream(cRef, "", cs.toString().toByteArray(Charsets.ISO_8859_1))
            val pageRef = pdf.newId()
            pdf.obj(pageRef, "<< /Type /Page /Parent $pagesRef 0 R " +
                    "/MediaBox [0 0 ${f(pageW)} ${f(pageH)}] " +
                    "/Resources << /XObject << $res>> /Font << /F1 $fontRef 0 R >> >> " +
                    "/Contents $cRef 0 R >>")
            pageRefs.add(pageRef)
        }

        pdf.obj(pagesRef, "<< /Type /Pages /Kids [${pageRefs.joinToString(" ") { "$it 0 R" }}] " +
                "/Count ${pageRefs.size} >>")
        pdf.obj(catalogRef, "<< /Type /Catalog /Pages $pagesRef 0 R >>")
        pdf.finish(catalogRef)
        progress(plan.pages, plan.pages)
        return skipped
    }

    /**
     * The receiver is always recycled, either after being flattened onto white (JPEG has no alpha)
     * or after encoding, so callers must not use it afterwards.
     */
    private fun Bitmap.toJpeg(): ByteArray {
        val src = if (hasAlpha()) {
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            Canvas(bmp).apply { drawColor(Color.WHITE); drawBitmap(this@toJpeg, 0f, 0f, null) }
            recycle(); bmp
        } else this
        val baos = ByteArrayOutputStream(src.width * src.height / 3)
        src.compress(Bitmap.CompressFormat.JPEG, 93, baos)
        src.recycle()
        return baos.toByteArray()
    }

    /**
     * Locale.US forces a '.' decimal separator; a locale that uses a comma would produce numbers
     * the PDF syntax cannot read.
     */
    private fun f(v: Float) = String.format(Locale.US, "%.3f", v)

    /**
     * "café (1)" becomes "café \(1\)"; characters outside printable ASCII and U+00A0 to U+00FF
     * become '?'.
     */
    private fun pdfText(s: String) = buildString {
        for (ch in s) when {
            ch == '(' || ch == ')' || ch == '\\' -> append('\\').append(ch)
            ch in ' '..'~' || ch in '\u00A0'..'\u00FF' -> append(ch)
            else -> append('?')
        }
    }

    // --- Printing helpers (UI layer) ----------------------------------------------------------

    fun mediaSize(s: Settings): PrintAttributes.MediaSize {
        val size = when (s.paper) {
            Paper.A4 -> PrintAttributes.MediaSize.ISO_A4
            Paper.A3 -> PrintAttributes.MediaSize.ISO_A3
            Paper.A5 -> PrintAttributes.MediaSize.ISO_A5
            Paper.LETTER -> PrintAttributes.MediaSize.NA_LETTER
            Paper.LEGAL -> PrintAttributes.MediaSize.NA_LEGAL
            Paper.PHOTO_4X6 -> PrintAttributes.MediaSize.NA_INDEX_4X6
            // The custom size is given in thousandths of an inch, so 5000 × 7000 is 5 × 7 in.
            Paper.PHOTO_5X7 -> PrintAttributes.MediaSize("PHOTO_5X7", "5x7 in", 5000, 7000)
        }
        return if (s.landscape) size.asLandscape() else size.asPortrait()
    }

    /** Hands a saved PDF file to the system print service. */
    class FilePrintAdapter(private val file: File, private val pages: Int, private val name: String) : PrintDocumentAdapter() {
        /**
         * The page count comes from the constructor; the true flag tells the framework that the
         * content changed.
         */
        override fun onLayout(
            old: PrintAttributes?, attrs: PrintAttributes, cancel: CancellationSignal,
            cb: LayoutResultCallback, extras: Bundle?,
        ) {
            if (cancel.isCanceled) { cb.onLayoutCancelled(); return }
            cb.onLayoutFinished(
                PrintDocumentInfo.Builder("$name.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages).build(), true)
        }
        /**
         * Here pages is the requested ranges and shadows the constructor's count; it is ignored.
         * The whole file is copied and ALL_PAGES is reported.
         */
        override fun onWrite(pages: Array<PageRange>, dest: ParcelFileDescriptor, cancel: CancellationSignal, cb: WriteResultCallback) {
            try {
                FileInputStream(file).use { input ->
                    FileOutputStream(dest.fileDescriptor).use { out -> input.copyTo(out) }
                }
                cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                // The exception message is passed to the print framework as the failure reason.
                cb.onWriteFailed(e.message)
            }
        }
    }
}
