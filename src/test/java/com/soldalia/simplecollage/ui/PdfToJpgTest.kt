/*
 * Robolectric tests of the PDF to JPG screen: each test builds the activity, feeds PDFs into it
 * through a faked answer from the app's own file picker, and then checks the list rows, titles,
 * the Convert button and the done dialog. The helpers are meant to be used in order: choose fills
 * the list, convert runs the conversion and returns the dialog text, and assertJpg checks each
 * written file. The test PDFs and the output pictures are real files under storage, so the tests
 * check the names and folders the app picks.
 */
package com.soldalia.simplecollage.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.soldalia.simplecollage.AppTest
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.TestFiles
import com.soldalia.simplecollage.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** PDF to JPG: choosing PDFs, converting them, and the file access card. */
class PdfToJpgTest : AppTest() {
    private val dl get() = File(storage, "Download")

    private fun screen() = Robolectric.buildActivity(PdfToJpgActivity::class.java).setup()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** A small PDF (144 × 72 pt, so 600 × 300 px at 300 dpi) in Download. */
    private fun pdf(name: String, pages: Int) = TestFiles.pdf(File(dl, name), pages, 144f, 72f)

    /** Taps the pick button and answers the app's picker with [pdfs]; waits until they are listed. */
    private fun choose(a: PdfToJpgActivity, vararg pdfs: File) {
        a.findViewById<View>(R.id.pickBtn).performClick()
        // The pick button must open FilePickerActivity with kind "PDFS". The test then answers
        // that request itself, with no real picker shown.
        val req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(FilePickerActivity::class.java.name to "PDFS", req.component!!.className to req.getStringExtra("kind"))
        val list = a.findViewById<LinearLayout>(R.id.fileList)
        val before = list.childCount
        // The rows appear after background work. Counting from the earlier child count lets choose
        // be called again while rows are already listed.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().putStringArrayListExtra("paths", ArrayList(pdfs.map { it.path })))
        waitFor { list.childCount == before + pdfs.size }
    }

    /** Taps Convert and waits for the done dialog; its message. */
    private fun convert(a: PdfToJpgActivity): String {
        a.findViewById<View>(R.id.convertBtn).performClick()
        // Conversion finishes off the main thread, so this polls the latest dialog until its text
        // reports the saved count.
        waitFor { dialogMessage().contains(" saved.") }
        return dialogMessage()
    }

    /** A JPG of the small test page rendered and stamped at 300 dpi. */
    private fun assertJpg(f: File) {
        val b = f.readBytes()
        // Checks the JFIF header. Byte 13 is the density unit, where 1 means dots per inch. Bytes
        // 14-15 and 16-17 are the X and Y density, high byte first, so 300 is stored as 1 and 44.
        // The bytes are masked with 255 because Kotlin bytes are signed.
        assertEquals(f.name, listOf(1, 300, 300), listOf(b[13].toInt(),
            (b[14].toInt() and 255) shl 8 or (b[15].toInt() and 255), (b[16].toInt() and 255) shl 8 or (b[17].toInt() and 255)))
        // Reading bounds only gives the size without decoding pixels: 144 × 72 pt × 300/72 gives
        // 600 × 300 px.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, o)
        assertEquals(600 to 300, o.outWidth to o.outHeight)
    }

    @Test fun choosingPdfsCountsPagesFlagsUnreadableOnesAndRemoves() {
        val a = screen().get()
        // The locked PDF counts as a PDF but adds no pages, so the totals are 3 PDFs and 3 + 0 + 1
        // = 4 pages.
        choose(a, pdf("a.pdf", 3), TestFiles.lockedPdf(File(dl, "locked.pdf")), pdf("b.pdf", 1))
        val list = a.findViewById<LinearLayout>(R.id.fileList)
        assertEquals(listOf(listOf("a.pdf", "3 pages"), listOf("locked.pdf", "⚠ Can't open (damaged or password-protected)"),
            listOf("b.pdf", "1 page")), (0..2).map { texts(list.getChildAt(it)) })
        assertEquals("Selected: 3 PDFs · 4 pages", text(a, R.id.listTitle))
        assertEquals("Convert to 4 JPGs", text(a, R.id.convertBtn))
        described(list, "Remove a.pdf").performClick()
        assertEquals(listOf("locked.pdf", "b.pdf"), (0..1).map { texts(list.getChildAt(it))[0] })
        // After a.pdf is removed, the locked file gives 0 pages and b.pdf gives 1. The texts
        // switch to the singular "page" and "JPG".
        assertEquals("Selected: 2 PDFs · 1 page" to "Convert to 1 JPG", text(a, R.id.listTitle) to text(a, R.id.convertBtn))

        // The app's picker hands over to the system one.
        a.findViewById<View>(R.id.pickBtn).performClick()
        // Answering the app's picker with "system" = true makes the screen start the system
        // document picker, limited to PDFs.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("system", true))
        val system = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, system.action)
        assertEquals(listOf("application/pdf"), system.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    }

    @Test fun convertsNextToThePdfAndIntoAChosenFolder() {
        dl.mkdirs()
        // A c.jpg already exists, so the single page of c.pdf cannot take that name.
        File(dl, "c.jpg").writeText("taken")
        val a = screen().get()
        choose(a, pdf("a.pdf", 2), pdf("c.pdf", 1))
        val done = convert(a)
        assertTrue(done, done.startsWith("3 pictures saved.\n\nFolder: Download\n"))
        // Multi-page PDFs get a _pageN suffix and a one-page PDF keeps its bare name. Because
        // c.jpg was taken, that page is saved as "c (2)" and not "c (1)". The total is 2 + 1 = 3
        // pictures.
        for (name in listOf("a_page1", "a_page2", "c (2)")) assertJpg(File(dl, "$name.jpg"))
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming the done dialog empties the file list.
        assertEquals(0, a.findViewById<LinearLayout>(R.id.fileList).childCount)

        choose(a, File(dl, "c.pdf"))
        val chosen = a.findViewById<MaterialButton>(R.id.btnChosen)
        chosen.performClick()   // backing out of the folder picker leaves "Next to the PDF" on
        // A cancelled folder request must leave the chosen-folder toggle off and keep the folder
        // row hidden.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(chosen.isChecked || a.findViewById<View>(R.id.folderRow).isVisible)
        chosen.performClick()
        val req = shadowOf(a).nextStartedActivityForResult.intent
        assertTrue(req.getBooleanExtra("folderMode", false))
        val mine = File(storage, "Pictures/Mine")
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().putExtra("folder", mine.path))
        // The chosen folder is shown relative to storage.
        assertEquals("Pictures/Mine", text(a, R.id.folderText))
        assertTrue(convert(a).startsWith("1 picture saved.\n\nFolder: Pictures/Mine\n"))
        // Nothing is named c.jpg in the new folder, so no number is added.
        assertJpg(File(mine, "c.jpg"))
    }

    @Test fun withoutFileAccessTheCardAsksAndPicturesGoThroughTheMediaStore() {
        allFilesAccess(false)
        val c = screen()
        val a = c.get()
        val card = a.findViewById<View>(R.id.permCard)
        assertTrue(card.isVisible)
        a.findViewById<View>(R.id.permBtn).performClick()
        val ask = shadowOf(a).nextStartedActivity
        // The card's button opens the system settings screen for all-files access, aimed at this
        // package. It is a plain start, not a request for a result.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION to "package:${a.packageName}", ask.action to ask.dataString)

        choose(a, pdf("r.pdf", 2))
        // Without file access, pictures go to Pictures/PDF Images instead of next to the PDF, and
        // the dialog says why.
        assertTrue(convert(a).contains("Folder: Pictures/PDF Images\n\n(File access is not switched on"))
        for (n in 1..2) assertJpg(File(storage, "Pictures/PDF Images/r_page$n.jpg"))
        assertFalse(File(dl, "r_page1.jpg").exists())

        allFilesAccess(true)
        // The card is rechecked only when the screen resumes, so a pause and resume is needed
        // before it hides.
        c.pause().resume()
        assertFalse(card.isVisible)
    }
}
