/*
 * Drives HomeActivity under Robolectric: its three tiles, the Recent work list read from projects
 * saved with Projects, and the update card. The card is filled from a version.json that serve
 * writes into a temporary folder named by the UpdateServer.FOLDER system property. Tests wait on
 * settled, which holds once the activity's lifecycleScope job has no child coroutines left. The
 * file also defines helpers that this package's tests share. idle runs the main looper, all and
 * texts walk a view tree depth first, tapText and described find views by text or content
 * description, and answerDialog presses a button of the latest dialog.
 */
package com.soldalia.simplecollage.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.soldalia.simplecollage.AppTest
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.TestFiles
import com.soldalia.simplecollage.model.Mode
import com.soldalia.simplecollage.model.Paper
import com.soldalia.simplecollage.model.Photo
import com.soldalia.simplecollage.model.Projects
import com.soldalia.simplecollage.stubs.UpdateServer
import com.soldalia.simplecollage.waitFor
import java.io.File
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Home: the tiles, Recent work and the update card. */
class HomeTest : AppTest() {
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** True once the screen's background work (update check, recent list) has finished. */
    private fun HomeActivity.settled() = lifecycleScope.coroutineContext.job.children.none()

    /**
     * The property is global to the JVM, so it is cleared after each test to keep one test's
     * server from reaching the next.
     */
    @After fun defaultServer() { System.clearProperty(UpdateServer.FOLDER) }

    @Test fun startShowsTilesThatOpenTheirScreens() {
        val a = home()
        val bar = a.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Simple Collage", bar.title)
        assertEquals("What would you like to do?", bar.subtitle)
        val tiles = a.findViewById<LinearLayout>(R.id.tiles)
        assertEquals(3, tiles.childCount)
        // Each tile is found by its content description and must also show its title as text. Each
        // records the class and "mode" extra of the screen it starts; PDF to JPG carries no mode,
        // hence null.
        val opened = listOf("PDF to JPG", "Collage", "Contact Sheet").map { title ->
            assertTrue(texts(described(tiles, title)).contains(title))
            described(tiles, title).performClick()
            shadowOf(a).nextStartedActivity.let { it.component!!.className to it.getStringExtra("mode") }
        }
        assertEquals(listOf(PdfToJpgActivity::class.java.name to null,
            EditorActivity::class.java.name to "COLLAGE", EditorActivity::class.java.name to "CONTACT"), opened)
    }

    @Test fun recentWorkListsReopensAndDeletes() {
        val photo = Photo(Uri.fromFile(TestFiles.image(File(storage, "DCIM/a.jpg"), 40, 30, 0xFF0000FF.toInt())), "a.jpg")
        Projects.save(ctx, "old", Mode.COLLAGE, Mode.COLLAGE.defaults(), listOf(photo))
        Projects.saveThumb(ctx, "old", Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888))
        // The pause gives "new" a later save time than "old", and the list shows the newest first.
        Thread.sleep(20)
        Projects.save(ctx, "new", Mode.CONTACT, Mode.CONTACT.defaults().apply { paper = Paper.A3 }, listOf(photo, photo))
        val a = home()
        val list = a.findViewById<LinearLayout>(R.id.recentList)
        waitFor { list.childCount == 2 }
        assertEquals(listOf("Contact Sheet", "Collage"), (0..1).map { texts(list.getChildAt(it))[0] })
        assertTrue(texts(list.getChildAt(0))[1].startsWith("2 photos · A3\n"))
        // The second text starts with the photo count and paper, and the COLLAGE defaults give
        // "old" A4.
        assertTrue(texts(list.getChildAt(1))[1].startsWith("1 photos · A4\n"))
        // "new" has no saved thumbnail, so its row shows the contact sheet icon, while "old" shows
        // its saved 30 × 40 thumbnail.
        val (icon, thumb) = (0..1).map { all<ImageView>(list.getChildAt(it))[0].drawable }
        assertEquals(R.drawable.ic_contact_sheet, shadowOf(icon).createdFromResId)
        assertEquals(30 to 40, (thumb as BitmapDrawable).bitmap.let { it.width to it.height })

        list.getChildAt(0).performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, open.component!!.className)
        assertEquals("new" to "CONTACT", open.getStringExtra("project") to open.getStringExtra("mode"))

        // Delete asks first. The project file stays until the positive answer, and after it both
        // the file and its thumbnail are gone.
        described(list.getChildAt(1), "Delete").performClick()
        idle()
        assertTrue(File(ctx.filesDir, "projects/old.json").exists())  // only asked so far
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { list.childCount == 1 }
        assertEquals("Contact Sheet", texts(list.getChildAt(0))[0])
        assertFalse(File(ctx.filesDir, "projects/old.json").exists())
        assertFalse(Projects.thumbFile(ctx, "old").exists())
    }

    /** Serves [json] (or nothing when null) as the update metadata. */
    private fun serve(json: String?) {
        // The metadata goes under the test's temporary folder at simpleimage/version.json; null
        // deletes the file, so nothing is served.
        val dir = File(tmp.root, "updates")
        File(dir, "simpleimage").mkdirs()
        val f = File(dir, "simpleimage/version.json")
        if (json == null) f.delete() else f.writeText(json)
        System.setProperty(UpdateServer.FOLDER, dir.path)
    }

    @Test fun updateCardOffersANewerVersionInTheBrowser() {
        // A versionCode of 7 counts as newer here, so the card shows the version name and the
        // notes.
        serve("""{"versionCode": 7, "versionName": "3.0", "file": "files/new.apk", "notes": "Quicker"}""")
        val a = home()
        val card = a.findViewById<View>(R.id.updateCard)
        waitFor { a.settled() }
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("New version 3.0 is ready", a.findViewById<TextView>(R.id.updateTitle).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.updateNotes).text.startsWith("Quicker"))
        a.findViewById<View>(R.id.updateBtn).performClick()
        idle()
        // The update button asks first; confirming opens the browser on the file path joined to
        // the server's simpleimage folder.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://updates.example/simpleimage/files/new.apk", view.dataString)
    }

    @Test fun updateCardStaysHiddenWithoutANewerVersion() {
        // A versionCode of 4, a missing file and a body that is not JSON must each leave the card
        // hidden. The json doubles as the failure message, "null" for the missing file.
        for (json in listOf("""{"versionCode": 4, "versionName": "2.2", "file": "a.apk"}""", null, "<html>oops")) {
            serve(json)
            val a = home()
            waitFor { a.settled() }
            assertEquals(json, View.GONE, a.findViewById<View>(R.id.updateCard).visibility)
        }
    }
}

/**
 * Runs every task queued on the main looper, so clicks, dialogs and posted updates take effect
 * before asserting.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Taps the clickable view around the text [text] (or the first text starting with it) under [root]. */
internal fun tapText(root: View, text: String, prefix: Boolean = false) {
    // Idling first lets a just-opened dialog or list lay out its views.
    idle()
    val found = ArrayList<View>()
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    // findViewsWithText matches by containment and ignores case, so the exact or prefix test picks
    // the wanted view. The climb then reaches the clickable row or button that wraps the text.
    var v = found.first { (it as TextView).text.toString().let { t -> t == text || prefix && t.startsWith(text) } }
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    idle()
}

/** The texts shown under [v], depth first. */
internal fun texts(v: View) = all<TextView>(v).map { it.text.toString() }

/** The views of type [T] under [v], depth first. */
internal inline fun <reified T : View> all(v: View) = all(v, T::class.java)

/**
 * The view itself comes before its children, and each child's subtree follows in child order, so
 * index 0 is the first match depth first.
 */
internal fun <T : View> all(v: View, type: Class<T>): List<T> = listOfNotNull(v.takeIf(type::isInstance)?.let(type::cast)) +
    ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

/** The view under [root] whose content description is [desc]. */
internal fun described(root: View, desc: String): View = ArrayList<View>()
    .also { root.findViewsWithText(it, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
    .first { it.contentDescription == desc }

/** The message of the dialog on screen. */
internal fun dialogMessage(): String =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()

/** Taps the latest dialog's button [which] (DialogInterface.BUTTON_…). */
internal fun answerDialog(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    // Idling lets the click's listener and the dialog's dismissal run before the test goes on.
    idle()
}
