/*
 * Opens FilePickerActivity with the intent that PickFiles builds from a PickRequest of kind,
 * multiple, folder mode and title. It checks the place chips, the grid listing, sorting,
 * thumbnails, the selection buttons and the returned extras. shown waits until the loading view is
 * gone and the grid has a child for each adapter entry, which holds only while every entry fits on
 * screen. shown and tap both take a child's last text as its name. Files are written under the
 * test storage, and some are also registered in MediaStore.
 */
package com.soldalia.simplecollage.ui

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore.Files
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.google.android.material.chip.Chip
import com.soldalia.simplecollage.AppTest
import com.soldalia.simplecollage.TestFiles
import com.soldalia.simplecollage.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's file picker, started through the PickFiles contract. */
class FilePickerTest : AppTest() {
    private val dl get() = File(storage, "Download")

    private fun picker(kind: PickKind, multiple: Boolean = true, folderMode: Boolean = false) =
        Robolectric.buildActivity(FilePickerActivity::class.java,
            PickFiles().createIntent(ctx, PickRequest(kind, multiple, folderMode, "Pick"))).setup().get()

    /** The names on the grid's rows and tiles, once the listing is done. */
    private fun shown(a: FilePickerActivity): List<String> {
        waitFor { a.b.loading.visibility == View.GONE && a.b.grid.childCount == entries(a) }
        return (0 until a.b.grid.childCount).map { texts(a.b.grid.getChildAt(it)).last() }
    }

    private fun entries(a: FilePickerActivity) = a.b.grid.adapter!!.itemCount

    /**
     * first throws when no laid-out child carries that name.
     */
    private fun tap(a: FilePickerActivity, name: String) =
        (0 until a.b.grid.childCount).map { a.b.grid.getChildAt(it) }.first { texts(it).last() == name }.performClick()

    private fun chip(a: FilePickerActivity, label: String) {
        (0 until a.b.places.childCount).map { a.b.places.getChildAt(it) as Chip }.first { it.text == label }.performClick()
    }

    /** The paths the picker returned. */
    private fun paths(a: Activity): List<String> {
        // The result code is checked before the extras, and !! fails when no "paths" list came
        // back.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        return shadowOf(a).resultIntent.getStringArrayListExtra("paths")!!
    }

    @Test fun browsesPlacesRecentFoldersAndSortsWithThumbnails() {
        fun known(f: File, mime: String, time: Long) = f.also {
            // Each row carries the file's path, MIME type and modified time; Recent shows newest
            // first, so times 300, 200 and 100 give z-new.pdf, cam.png, a-old.jpg.
            ctx.contentResolver.insert(Files.getContentUri("external"), ContentValues().apply {
                put(MediaColumns.DATA, f.path); put(MediaColumns.MIME_TYPE, mime); put(MediaColumns.DATE_MODIFIED, time)
            })
        }
        val old = known(TestFiles.image(File(dl, "a-old.jpg"), 40, 30, Color.BLUE), "image/jpeg", 100)
        known(TestFiles.pdf(File(dl, "z-new.pdf"), 1, 144f, 72f), "application/pdf", 300)
        known(TestFiles.image(File(storage, "DCIM/Camera/cam.png"), 20, 20, Color.RED), "image/png", 200)
        // The file's own time is set far before the others', so the folder view's default
        // newest-first order puts a-old.jpg after z-new.pdf.
        old.setLastModified(1_000_000_000L)
        // notes.txt must never be listed, and in.jpg shows only inside Sub.
        File(dl, "notes.txt").writeText("not wanted")
        TestFiles.image(File(dl, "Sub/in.jpg"), 20, 20, Color.GREEN)

        val a = picker(PickKind.BOTH)
        assertEquals(listOf("Recent", "Downloads", "Camera", "Pictures", "Documents", "All folders"),
            (0 until a.b.places.childCount).map { (a.b.places.getChildAt(it) as Chip).text.toString() })
        assertEquals(listOf("z-new.pdf", "cam.png", "a-old.jpg"), shown(a))
        val thumbs = { (0..2).map { (all<ImageView>(a.b.grid.getChildAt(it))[0].drawable as? BitmapDrawable)?.bitmap } }
        waitFor { thumbs().all { it != null } }
        // The middle tile, cam.png, is skipped. The PDF's 144 × 72 page gives a 300 × 150
        // thumbnail that keeps its 2:1 shape, while the 40 × 30 photo keeps its own size.
        val (page, _, photo) = thumbs()
        assertEquals(listOf(300, 150, 40, 30), listOf(page!!.width, page.height, photo!!.width, photo.height))
        assertNotEquals(Color.WHITE, page.getPixel(150, 75))

        chip(a, "Downloads")
        assertEquals(listOf("Sub", "z-new.pdf", "a-old.jpg"), shown(a))
        a.b.sortBtn.performClick()
        // Folders stay first in both orders; the sort button switches the files from newest first
        // to A–Z.
        assertEquals(listOf("Sub", "a-old.jpg", "z-new.pdf"), shown(a))
        assertEquals("Sort: A–Z", a.b.sortBtn.text.toString())
        tap(a, "Sub")
        assertEquals(listOf("in.jpg"), shown(a))
        a.b.upBtn.performClick()
        assertEquals(3, shown(a).size)
        // Up leads back to the place's top folder, where the button hides.
        assertEquals(View.GONE, a.b.upBtn.visibility)
    }

    @Test fun choosesOneSeveralOrAllOrHandsOver() {
        val (x, y, z) = listOf("x", "y", "z").map { TestFiles.image(File(dl, "$it.jpg"), 20, 20, Color.RED).path }
        val one = picker(PickKind.IMAGES, multiple = false)
        chip(one, "Downloads")
        shown(one)
        // With multiple off, one tap returns that path and finishes the picker.
        tap(one, "y.jpg")
        assertTrue(one.isFinishing)
        assertEquals(listOf(y), paths(one))

        val some = picker(PickKind.IMAGES)   // opens where the last pick of images was left
        shown(some)
        tap(some, "z.jpg"); tap(some, "x.jpg")
        assertEquals("Add 2", some.b.doneBtn.text.toString())
        some.b.doneBtn.performClick()
        // Paths come back in the order they were tapped.
        assertEquals(listOf(z, x), paths(some))

        val every = picker(PickKind.IMAGES)
        shown(every)
        every.b.secondBtn.performClick()
        // The second button selects every entry and then offers to clear; the set comparison
        // leaves the order open.
        assertEquals("Clear all" to "Add 3", every.b.secondBtn.text.toString() to every.b.doneBtn.text.toString())
        every.b.doneBtn.performClick()
        assertEquals(setOf(x, y, z), paths(every).toSet())

        val system = picker(PickKind.IMAGES)
        system.b.systemBtn.performClick()
        // The system button hands over by returning a "system" flag instead of paths.
        assertTrue(shadowOf(system).resultIntent.getBooleanExtra("system", false))
    }

    @Test fun folderModeMakesANewFolderAndSavesThere() {
        File(dl, "Old").mkdirs()
        TestFiles.pdf(File(dl, "a.pdf"), 1)
        val a = picker(PickKind.PDFS, folderMode = true)
        // Folder mode lists only folders, so a.pdf is hidden.
        assertEquals(listOf("Old"), shown(a))
        assertEquals(View.GONE, a.b.systemBtn.visibility)
        assertEquals("New folder", a.b.secondBtn.text.toString())
        a.b.secondBtn.performClick()
        idle()
        all<EditText>(ShadowDialog.getLatestDialog().window!!.decorView).single().setText("Scans")
        // The positive answer creates the folder and opens it, so the listing is empty.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), shown(a))
        assertTrue(File(dl, "Scans").isDirectory)
        assertEquals("Save here", a.b.doneBtn.text.toString())
        a.b.doneBtn.performClick()
        // Done returns the current folder's path as "folder".
        assertEquals(File(dl, "Scans").path, shadowOf(a).resultIntent.getStringExtra("folder"))
    }
}
