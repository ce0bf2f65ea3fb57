/*
 * Robolectric tests of the editor's Save menu. Each test builds an EditorActivity in collage mode
 * and adds red 90 × 60 photos through a faked result from the app's picker. saveMenu opens the
 * menu and taps one row. saved also waits for the "Saved ✓" dialog and closes it, so two saves can
 * run one after the other. The outputs checked are one PDF in Download/Collages, JPGs in
 * Pictures/Collages, and the printed PDF in the cache.
 */
package com.soldalia.simplecollage.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.soldalia.simplecollage.AppTest
import com.soldalia.simplecollage.TestFiles
import com.soldalia.simplecollage.model.Geometry
import com.soldalia.simplecollage.model.Mode
import com.soldalia.simplecollage.waitFor
import java.io.File
import kotlinx.coroutines.job
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Save (PDF, JPG) and Print from the editor's Save menu, on photos picked in the app's picker. */
class SavePrintTest : AppTest() {
    /**
     * Set by editorWith. leavingWhileSavingShowsNoError uses it to take the screen through pause,
     * stop and destroy.
     */
    private lateinit var editor: ActivityController<EditorActivity>

    /** A collage of [n] red photos, added through the picker's result as a person picks them. */
    private fun editorWith(n: Int): EditorActivity {
        editor = Robolectric.buildActivity(EditorActivity::class.java, EditorActivity.intent(ctx, Mode.COLLAGE)).setup()
        val act = editor.get()
        val paths = (1..n).map { TestFiles.image(File(storage, "DCIM/Camera/img$it.jpg"), 90, 60, Color.RED).path }
        act.b.preview.pickBtn.performClick()
        val asked = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("paths", ArrayList(paths)))
        // Photos are loaded in the background, so this waits until all n are in the collage.
        waitFor { act.photos.size == n }
        return act
    }

    /**
     * A missing dialog or window counts as not containing the text.
     */
    private fun Dialog?.has(text: String) = this?.window?.decorView?.let { text in texts(it) } == true

    /** Taps Save, then the menu row [row]. */
    private fun saveMenu(act: EditorActivity, row: String) {
        act.b.buttons.saveBtn.performClick()
        waitFor { ShadowDialog.getLatestDialog().has(row) }
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, row)
    }

    /** Saves through the menu row [row] and closes the "Saved ✓" dialog. */
    private fun saved(act: EditorActivity, row: String) {
        saveMenu(act, row)
        // Requiring isShowing keeps a closed "Saved ✓" dialog from an earlier save from matching
        // on the second save.
        waitFor { ShadowDialog.getLatestDialog().let { it.has("Saved ✓") && it!!.isShowing } }
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test fun savesPdfAndJpgsPageByPage() {
        val act = editorWith(26)
        val plan = act.plan
        // 26 photos must fill exactly two pages.
        assertEquals(2, plan.pages)

        saved(act, "Save as PDF")
        // Exactly one file must be in the folder.
        val pdf = File(storage, "Download/Collages").listFiles()!!.single()
        assertTrue(pdf.name.endsWith(".pdf"))
        Loader.loadPDF(pdf).use { doc ->
            assertEquals(plan.pages, doc.numberOfPages)
            doc.pages.forEachIndexed { p, page ->
                val images = page.resources.xObjectNames.count { page.resources.getXObject(it) is PDImageXObject }
                // Every page but the last holds perPage images, and the last holds the rest. For
                // example, with perPage 20, page 0 has 20 and page 1 has 26 − 20 = 6.
                assertEquals(minOf(plan.perPage, 26 - p * plan.perPage), images)
            }
        }

        saved(act, "Save as JPG pictures")
        val jpgs = File(storage, "Pictures/Collages").listFiles()!!.sortedBy { it.name }
        // Only the endings are compared, since the part of the name before them is not fixed here.
        assertEquals(listOf("_page1.jpg", "_page2.jpg"), jpgs.map { it.name.takeLast(10) })
        for (f in jpgs) {
            val bytes = f.readBytes()
            // JFIF density: units 1 (dpi), 300 across and down.
            assertArrayEquals(byteArrayOf(1, 1, 44, 1, 44), bytes.copyOfRange(13, 18))
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // A4 at 300 dpi: 210 mm and 297 mm × 300/25.4 round to 2480 × 3508.
            assertEquals(2480, bmp.width); assertEquals(3508, bmp.height)
            // The first photo is drawn in its cell; the margin stays white.
            val cell = Geometry.cells(act.s, plan.cols, plan.rows)[0]
            // Cell coordinates are turned into pixels by × 300/25.4, so 25.4 mm is 300 px.
            val px = bmp.getPixel((cell.centerX() * 300 / 25.4f).toInt(), (cell.centerY() * 300 / 25.4f).toInt())
            // Loose limits allow for JPEG compression shifting the red.
            assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60)
            // Pixel (5, 5) lies in the page margin.
            assertEquals(Color.WHITE, bmp.getPixel(5, 5))
        }
    }

    @Test fun printsTheWholePdf() {
        val act = editorWith(26)
        saveMenu(act, "Print")
        // The print shadow keeps what the adapter writes at cache/printed/<job name>.pdf. The job
        // is named Collage here.
        val printed = File(ctx.cacheDir, "printed/Collage.pdf")
        // Printing writes the file after the tap returns, so this waits until it has content.
        waitFor { printed.length() > 0 }
        Loader.loadPDF(printed).use { assertEquals(act.plan.pages, it.numberOfPages) }
    }

    @Test fun leavingWhileSavingShowsNoError() {
        val act = editorWith(26)
        saveMenu(act, "Save as PDF")
        // The screen is destroyed while the PDF save is still running.
        editor.pause().stop().destroy()
        // The save runs on to its end; the closed screen then shows no "Could not save".
        waitFor { act.lifecycleScope.coroutineContext.job.children.none() }
        assertFalse(ShadowDialog.getLatestDialog().has("Could not save"))
    }
}
