package com.soldalia.simplecollage.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import com.soldalia.simplecollage.AppTest
import com.soldalia.simplecollage.model.Geometry
import com.soldalia.simplecollage.model.Labels
import com.soldalia.simplecollage.model.Mode
import com.soldalia.simplecollage.model.Photo
import com.soldalia.simplecollage.model.Plan
import com.soldalia.simplecollage.model.Settings
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that saving, printing and the preview rest on. */
class RenderRulesTest : AppTest() {

    private fun photos(n: Int, aspect: Float = 1.5f) =
        List(n) { Photo(Uri.parse("file:///p/img$it.jpg"), "img$it.jpg", 0, aspect) }

    @Test fun opsPlacePhotosLabelsAndBoxesPageByPage() {
        val s = Settings().apply { labels = Labels.NUMBERS; borders = true }
        val plan = Plan(2, 2, 2)
        val cells = Geometry.cells(s, 2, 2)
        // The short last page holds the fifth photo only, in the first cell, above its strip.
        val last = Renderer.ops(1, photos(5), s, plan)
        assertEquals(3, last.size)
        val img = last[0] as ImageOp; val label = last[1] as LabelOp; val box = last[2] as BoxOp
        assertEquals(4, img.index)
        assertEquals(RectF(cells[0].left, cells[0].top, cells[0].right, cells[0].bottom - Geometry.LABEL_MM), img.area)
        assertEquals("5", label.text)
        assertEquals(cells[0].centerX(), label.cx, 1e-3f)
        assertEquals(cells[0].bottom - Geometry.LABEL_MM / 2, label.cy, 1e-3f)
        assertEquals(4.2f, label.sizeMm, 1e-3f)
        assertEquals(cells[0], box.rect)
        // Names label with the photo's name; no labels and no borders leave the whole cell to the image.
        s.labels = Labels.NAMES
        assertEquals(listOf("img0.jpg", "img1.jpg", "img2.jpg", "img3.jpg"),
            Renderer.ops(0, photos(5), s, plan).filterIsInstance<LabelOp>().map { it.text })
        s.labels = Labels.NONE; s.borders = false
        val plain = Renderer.ops(0, photos(5), s, plan)
        assertEquals(listOf(0, 1, 2, 3), plain.map { (it as ImageOp).index })
        assertEquals(cells, plain.map { (it as ImageOp).area })
        // A long name is cut with dots to fit.
        val p = Renderer.labelPaint(40f)
        val cut = Renderer.fitText("a_very_long_file_name_indeed.jpg", p, 200f)
        assertTrue(cut, cut.endsWith("...") && p.measureText(cut) <= 200f)
        assertEquals("short", Renderer.fitText("short", p, 200f))
    }

    @Test fun rotationForTurnsOnlyWhenOrientationsDiffer() {
        val s = Settings()
        val tall = RectF(0f, 0f, 50f, 80f); val wide = RectF(0f, 0f, 80f, 50f)
        val p = Photo(Uri.EMPTY, "p")
        assertEquals(90, Renderer.rotationFor(p, 400, 300, tall, s))
        assertEquals(0, Renderer.rotationFor(p, 400, 300, wide, s))
        assertEquals(0, Renderer.rotationFor(p, 300, 300, tall, s))
        // The user's own turn comes on top of the automatic one: each Turn moves on a quarter.
        p.rotation = 90
        assertEquals(180, Renderer.rotationFor(p, 400, 300, tall, s))
        assertEquals(90, Renderer.rotationFor(p, 300, 400, tall, s))
        p.rotation = 270
        assertEquals(270, Renderer.rotationFor(p, 400, 300, wide, s))
        assertEquals(0, Renderer.rotationFor(p, 300, 400, wide, s))
        s.autoRotate = false
        assertEquals(270, Renderer.rotationFor(p, 400, 300, tall, s))
    }

    @Test fun placementFitsOrFillsCentred() {
        val area = RectF(10f, 10f, 110f, 110f)
        fun map(m: android.graphics.Matrix, x: Float, y: Float) = FloatArray(2).also { m.mapPoints(it, floatArrayOf(x, y)) }
        val fit = Renderer.placement(200, 100, 0, area, false)
        assertArrayEquals(floatArrayOf(10f, 35f), map(fit, 0f, 0f), 1e-3f)
        assertArrayEquals(floatArrayOf(110f, 85f), map(fit, 200f, 100f), 1e-3f)
        val fill = Renderer.placement(200, 100, 0, area, true)
        assertArrayEquals(floatArrayOf(-40f, 10f), map(fill, 0f, 0f), 1e-3f)
        assertArrayEquals(floatArrayOf(160f, 110f), map(fill, 200f, 100f), 1e-3f)
        // A quarter turn to the right: the top-left pixel lands at the top right.
        val turned = Renderer.placement(200, 100, 90, area, false)
        assertArrayEquals(floatArrayOf(85f, 10f), map(turned, 0f, 0f), 1e-3f)
        assertArrayEquals(floatArrayOf(35f, 110f), map(turned, 200f, 100f), 1e-3f)
    }

    @Test fun drawCanvasClipsPhotosAndMarksMissingOnesOnlyInPreview() {
        val s = Settings().apply { fill = true; autoRotate = false }
        val op = ImageOp(Photo(Uri.EMPTY, "p"), 0, RectF(10f, 10f, 20f, 30f))
        fun draw(bmp: Bitmap?, marks: Boolean, stretch: Boolean) =
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).also {
                Canvas(it).apply { drawColor(Color.WHITE) }.let { c -> Renderer.drawCanvas(c, 1f, listOf(op), s, { bmp }, marks, stretch) }
            }
        val red = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val page = draw(red, true, false)
        assertEquals(Color.RED, page.getPixel(15, 20))
        // Filled and clipped: nothing outside the area, and a cached preview stays usable.
        assertEquals(Color.WHITE, page.getPixel(25, 20))
        assertTrue(!red.isRecycled)
        // An export-size bitmap is used once and released.
        draw(red, false, true)
        assertTrue(red.isRecycled)
        // A missing bitmap shows its place in the preview, stays blank in the export.
        assertTrue(draw(null, true, false).getPixel(15, 20) != Color.WHITE)
        assertEquals(Color.WHITE, draw(null, false, true).getPixel(15, 20))
    }

    @Test fun pdfOutXrefPointsAtEachObject() {
        val bytes = ByteArrayOutputStream().also { os ->
            val pdf = PdfOut(os)
            val a = pdf.newId(); val b = pdf.newId(); val c = pdf.newId()
            pdf.stream(b, "/Type /XObject", byteArrayOf(0, -1, 10, 13, 'x'.code.toByte()))
            pdf.obj(c, "<< /Type /Pages /Kids [] /Count 0 >>")
            pdf.obj(a, "<< /Type /Catalog /Pages $c 0 R >>")
            pdf.finish(a)
        }.toByteArray()
        val text = String(bytes, Charsets.ISO_8859_1)
        val xref = text.substringAfterLast("startxref\n").trim().removeSuffix("%%EOF").trim().toInt()
        assertTrue(text.startsWith("xref\n0 4\n", xref))
        val entries = text.substring(xref).lines().drop(3).take(3)
        entries.forEachIndexed { i, e ->
            assertEquals(20, e.length + 1)
            assertTrue(e, text.startsWith("${i + 1} 0 obj", e.take(10).toInt()))
        }
    }

    @Test fun jpegSetDpiStampsOnlyJfif() {
        val jpg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        Jpeg.setDpi(jpg, 300)
        assertArrayEquals(byteArrayOf(1, 1, 44, 1, 44), jpg.copyOfRange(13, 18))
        val notJfif = ByteArray(30) { 7 }
        Jpeg.setDpi(notJfif, 300)
        assertArrayEquals(ByteArray(30) { 7 }, notJfif)
    }

    @Test fun planAndSuggestionsPickGridsAndPages() {
        val s = Settings()
        // Collage: at most 5 x 5 a page, so 60 photos take 3 pages of 20.
        val big = Geometry.plan(photos(60), s, Mode.COLLAGE)
        assertEquals(3, big.pages); assertEquals(20, big.perPage)
        assertEquals(Plan(1, 1, 1), Geometry.plan(emptyList(), s, Mode.COLLAGE))
        // Wide photos on a portrait page stack in one column; a fixed grid is kept as chosen.
        assertEquals(Plan(1, 2, 1), Geometry.plan(photos(2, 1.5f), s, Mode.COLLAGE))
        s.auto = false; s.cols = 3; s.rows = 2
        assertEquals(Plan(3, 2, 2), Geometry.plan(photos(7), s, Mode.COLLAGE))
        // Contact sheet suggestions: 1, 2, 3... pages while a page keeps at least 16 photos, grids not repeated.
        val sug = Geometry.suggestions(photos(100), Mode.CONTACT.defaults())
        assertEquals(listOf(1, 2, 3, 4, 5), sug.map { it.request })
        assertEquals(sug.size, sug.map { it.cols to it.rows }.toSet().size)
        sug.forEach { assertTrue(it.cols * it.rows * it.pages >= 100 && it.cellWMm > 0 && it.cellHMm > 0) }
        assertEquals(1, Geometry.suggestions(photos(20), Mode.CONTACT.defaults()).size)
    }
}
