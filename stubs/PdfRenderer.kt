// Stands in for the phone's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which
// fails under Robolectric: Robolectric shadows that hand the work on to Apache PDFBox.
package com.soldalia.simplecollage.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A document opened with PDFBox. Not a PDF: IOException; needs a password: SecurityException. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    lateinit var doc: PDDocument
    private lateinit var input: ParcelFileDescriptor

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // Read without closing: the renderer owns the descriptor until close().
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        doc = try {
            Loader.loadPDF(bytes)
        } catch (e: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password")
        }
    }

    @Implementation
    fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    fun close() {
        doc.close()
        input.close()
    }
}

/** One page: its size in points (1/72 in), and rendering at the transform's scale. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    /** The visible box, turned as the page says. */
    private fun size(): Pair<Int, Int> {
        val page = doc.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 == 0) box.width.toInt() to box.height.toInt()
        else box.height.toInt() to box.width.toInt()
    }

    @Implementation
    fun getWidth(): Int = size().first

    @Implementation
    fun getHeight(): Int = size().second

    /** Draws the page over what [destination] holds (transparent where the page paints nothing). */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val scale = transform?.let { m -> FloatArray(9).also { m.getValues(it) }[Matrix.MSCALE_X] }
            ?: (destination.width.toFloat() / getWidth())
        val img = PDFRenderer(doc).renderImage(index, scale, ImageType.ARGB)
        val w = minOf(img.width, destination.width)
        val h = minOf(img.height, destination.height)
        val px = img.getRGB(0, 0, w, h, null, 0, w)
        val layer = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        Canvas(destination).drawBitmap(layer, 0f, 0f, null)
        layer.recycle()
    }

    @Implementation
    fun close() {}
}
