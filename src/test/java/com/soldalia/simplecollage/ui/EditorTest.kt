/*
 * Drives EditorActivity under Robolectric the way a person would, then checks its photo list, plan
 * and settings, and what its page views draw. Each test builds the activity from an intent for a
 * mode and an optional project id. It answers the FilePickerActivity request with a "paths" list
 * and waits for the editor's busy flag to clear before asserting. To reach a photo, pageView moves
 * the pager to that photo's page and cell rebuilds the photo's area from Renderer.ops in view
 * pixels. tapPhoto touches that area's centre, while drawnAt and redSide sample the drawn bitmap
 * there.
 */
package com.soldalia.simplecollage.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.view.isVisible
import com.soldalia.simplecollage.AppTest
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.TestFiles
import com.soldalia.simplecollage.model.Mode
import com.soldalia.simplecollage.model.Photo
import com.soldalia.simplecollage.model.Plan
import com.soldalia.simplecollage.model.Projects
import com.soldalia.simplecollage.render.ImageOp
import com.soldalia.simplecollage.render.Renderer
import com.soldalia.simplecollage.waitFor
import java.io.File
import kotlin.math.abs
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The editor's jobs, driven as a person would: picker answers, taps on pages, menus, layouts and options. */
class EditorTest : AppTest() {
    /**
     * Images take their colour by position with i % 3, so the first and fourth are red, and the
     * fifth of five (index 4) is green.
     */
    private val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)

    /**
     * Returns the controller rather than the activity so a test can later pause, stop and destroy
     * it; setup runs it through create, start and resume.
     */
    private fun start(mode: Mode, project: String? = null): ActivityController<EditorActivity> =
        Robolectric.buildActivity(EditorActivity::class.java, EditorActivity.intent(ctx, mode, project)).setup()

    private fun open(mode: Mode, project: String? = null) = start(mode, project).get()

    /** Images in the phone's camera folder, coloured red, green, blue in turn; their paths. */
    private fun images(vararg names: String, w: Int = 40, h: Int = 30) =
        names.mapIndexed { i, n -> TestFiles.image(File(storage, "DCIM/Camera/$n"), w, h, colors[i % 3]).path }

    private fun EditorActivity.names() = photos.map { it.name }

    /** Answers the app's picker, opened by [tap], with [paths] and waits until they are loaded. */
    private fun pick(a: EditorActivity, paths: List<String>, tap: () -> Unit = { a.b.preview.pickBtn.performClick() }) {
        tap()
        // The tap must have started an activity for result; it is taken off the shadow's queue and
        // checked to target FilePickerActivity before a RESULT_OK reply carrying the paths is
        // delivered.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(FilePickerActivity::class.java.name, req.intent.component?.className)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("paths", ArrayList(paths)))
        // The editor loads added photos off the main thread, so assertions wait until its busy
        // indicator is no longer active.
        waitFor { !a.busy.active }
    }

    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Taps the layout tile labelled [label], scrolling the list to it. */
    private fun tapTile(a: EditorActivity, label: String, prefix: Boolean = false) {
        val list = a.b.layoutList
        // A RecyclerView only holds views for laid-out rows, so each position is scrolled into
        // view and the looper run before its children are searched.
        for (p in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(p); idle()
            val found = ArrayList<View>()
            list.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            // findViewsWithText matches any text containing the label, ignoring case, so tapText
            // then makes the exact or prefix choice among the hits.
            if (found.isNotEmpty()) return tapText(list, label, prefix)
        }
        error("no tile $label")
    }

    /** The label of the marked layout tile. */
    private fun selectedTile(a: EditorActivity): String {
        val list = a.b.layoutList
        // Scrolling to the adapter's selected index makes sure the marked tile is laid out; single
        // fails if no visible tile or more than one is selected, or if the tile holds more than
        // one TextView.
        list.scrollToPosition((list.adapter as LayoutAdapter).selectedIndex()); idle()
        val tile = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.single { it.isSelected }
        return (0 until tile.childCount).map { tile.getChildAt(it) }.filterIsInstance<TextView>().single().text.toString()
    }

    private fun pageView(a: EditorActivity, page: Int): PageView {
        a.b.preview.pager.setCurrentItem(page, false); idle()
        val found = ArrayList<View>()
        // Page views are told apart by their content description, numbered from 1. The search
        // matches by containment, so "Page 1" also finds "Page 10", and the exact comparison below
        // keeps only the right one.
        a.b.preview.pager.findViewsWithText(found, "Page ${page + 1}", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.single { it.contentDescription == "Page ${page + 1}" } as PageView
    }

    /** Photo [i]'s cell on its page view, in the view's pixels. */
    private fun cell(a: EditorActivity, pv: PageView, i: Int): RectF {
        val s = a.s
        // The page is fitted inside a 12 dp margin at the largest scale k that fits both ways,
        // then centred. Example: a 600 × 900 view, dp 1 and a 200 × 300 page give k = min(576 /
        // 200, 876 / 300) = 2.88, x = (600 − 576) / 2 = 12 and y = (900 − 864) / 2 = 18.
        val m = 12 * a.dp
        val k = min((pv.width - 2 * m) / s.pageW, (pv.height - 2 * m) / s.pageH)
        // The photo's page is its index divided by perPage, and its area comes in page units from
        // the same ops the renderer draws.
        val area = Renderer.ops(i / a.plan.perPage, a.photos, s, a.plan).filterIsInstance<ImageOp>().single { it.index == i }.area
        val x = (pv.width - s.pageW * k) / 2; val y = (pv.height - s.pageH * k) / 2
        return RectF(x + area.left * k, y + area.top * k, x + area.right * k, y + area.bottom * k)
    }

    private fun tapPhoto(a: EditorActivity, i: Int) {
        val pv = pageView(a, i / a.plan.perPage)
        val r = cell(a, pv, i)
        // A down and an up at the cell's centre, with the same coordinates, make a tap; idle then
        // lets the photo's dialog appear.
        for (act in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            pv.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, r.centerX(), r.centerY(), 0))
        idle()
    }

    /** The colour the page view draws in photo [i]'s cell, [dx], [dy] (in the cell's shorter side) off its centre. */
    private fun drawnAt(a: EditorActivity, i: Int, dx: Float = 0f, dy: Float = 0f): Int {
        val pv = pageView(a, i / a.plan.perPage)
        val bmp = Bitmap.createBitmap(pv.width, pv.height, Bitmap.Config.ARGB_8888)
        pv.draw(Canvas(bmp))
        val r = cell(a, pv, i)
        // Offsets scale with the cell's shorter side, so ±0.2 stays inside the cell whatever its
        // shape; in a 100 × 60 cell, dx = 0.2 samples 12 pixels right of centre.
        val d = min(r.width(), r.height())
        return bmp.getPixel((r.centerX() + dx * d).toInt(), (r.centerY() + dy * d).toInt())
    }

    /** The side of photo [i]'s cell (0 top, 1 right, 2 bottom, 3 left) drawn red, facing one drawn blue. */
    private fun redSide(a: EditorActivity, i: Int): Int {
        // Samples are taken above, right of, below and left of the centre, in that order, so the
        // returned side counts quarter turns clockwise from the top.
        val sides = listOf(0f to -.2f, .2f to 0f, 0f to .2f, -.2f to 0f).map { (x, y) -> drawnAt(a, i, x, y) }
        // The red side must face a blue one, so a photo drawn in a single colour fails single
        // instead of giving a side.
        return (0..3).single { near(Color.RED, sides[it]) && near(Color.BLUE, sides[(it + 2) % 4]) }
    }

    /**
     * Compares the red, green and blue bytes separately, each within 47 and ignoring alpha, which
     * leaves room for JPEG loss and resampling.
     */
    private fun near(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { abs((expected shr it and 255) - (actual shr it and 255)) < 48 }

    private fun assertNear(expected: Int, actual: Int) =
        assertTrue("${Integer.toHexString(actual)} is not ${Integer.toHexString(expected)}", near(expected, actual))

    @Test fun addsPhotosAndPdfPages() {
        val a = open(Mode.COLLAGE)
        pick(a, images("a.jpg", "b.jpg"))
        assertEquals(listOf("a.jpg", "b.jpg"), a.names())
        // The 40 × 30 test images give an aspect of width over height, 4/3.
        assertEquals(4 / 3f, a.photos[0].aspect, 0.01f)
        assertTrue(a.b.preview.pager.isVisible && !a.b.preview.empty.isVisible)
        // This pick goes through the add button and the "Photos" choice of its dialog, not the
        // empty preview's picker button.
        pick(a, images("c.jpg")) { a.b.buttons.addBtn.performClick(); tapText(dialog(), "Photos") }
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), a.names())

        // A contact sheet takes PDFs too, one photo a page; a locked one is counted in a toast.
        val c = open(Mode.CONTACT)
        // Each of three pages measuring 200 × 100 becomes a photo named after its page, with
        // aspect 2.
        val doc = TestFiles.pdf(File(storage, "Download/doc.pdf"), 3, 200f, 100f).path
        val locked = TestFiles.lockedPdf(File(storage, "Download/locked.pdf")).path
        pick(c, listOf(doc, locked) + images("d.jpg"))
        assertEquals(listOf("doc p1", "doc p2", "doc p3", "d.jpg"), c.names())
        assertEquals(2f, c.photos[0].aspect, 0.05f)
        assertEquals("1 PDF(s) could not be opened (damaged or password-protected)", ShadowToast.getTextOfLatestToast())
    }

    @Test fun previewShowsPagesWithThePhotos() {
        val a = open(Mode.COLLAGE)
        pick(a, images("a.jpg", "b.jpg", "c.jpg", "d.jpg", "e.jpg"))
        // With automatic layout all five photos fit on one page, and a single page hides the page
        // label.
        assertEquals("5 photos · A4 Portrait · 1 page", a.b.bar.toolbar.subtitle)
        assertFalse(a.b.preview.pageLabel.isVisible)
        // A 2 × 2 grid holds four photos a page, so five need two pages.
        tapTile(a, "2 × 2")
        assertEquals("5 photos · A4 Portrait · 2 pages", a.b.bar.toolbar.subtitle)
        assertEquals("Page 1 of 2  ·  swipe for more", a.b.preview.pageLabel.text.toString())
        assertNear(Color.GREEN, drawnAt(a, 1))
        // The fifth photo (green) opens the second page.
        assertNear(Color.GREEN, drawnAt(a, 4))
        assertEquals("Page 2 of 2  ·  swipe for more", a.b.preview.pageLabel.text.toString())
    }

    @Test fun choosesLayouts() {
        val a = open(Mode.COLLAGE)
        pick(a, images(*Array(5) { "p$it.jpg" }))
        assertEquals("Auto", selectedTile(a))
        tapTile(a, "2 × 3")
        // Plan holds columns, rows and pages: 2 × 3 gives six cells, enough for five photos on one
        // page.
        assertEquals(Plan(2, 3, 1), a.plan)
        assertEquals("2 × 3", selectedTile(a))
        tapTile(a, "Custom…")
        val wheels = all<NumberPicker>(dialog())
        // The first wheel sets columns and the second sets rows; one column of four rows takes
        // four photos, so five need two pages.
        wheels[0].value = 1
        wheels[1].value = 4
        tapText(dialog(), "Use this")
        assertEquals(Plan(1, 4, 2), a.plan)
        assertEquals("Custom…", selectedTile(a))
        tapTile(a, "Auto")
        assertTrue(a.s.auto)
        assertEquals(1, a.plan.pages)

        // A contact sheet offers page counts: 32 photos fit on one page or two of 16.
        val c = open(Mode.CONTACT)
        pick(c, images(*Array(32) { "q$it.jpg" }, w = 8, h = 6))
        assertTrue(selectedTile(c).startsWith("1 page\n"))
        // The tile's label goes on after a line break, so it is matched by its first line as a
        // prefix.
        tapTile(c, "2 pages\n", prefix = true)
        assertEquals(2, c.plan.pages)
        assertEquals(2, c.s.autoPages)
        assertTrue(selectedTile(c).startsWith("2 pages\n"))
    }

    @Test fun turnsSwapsReplacesAndRemovesPhotos() {
        val a = open(Mode.COLLAGE)
        // An upright photo, red above blue: each Turn moves the red a quarter to the right.
        val two = TestFiles.image(File(storage, "DCIM/Camera/a.png"), 30, 40, Color.BLUE, top = Color.RED).path
        pick(a, listOf(two) + images("b.jpg", "c.jpg"))
        val side = redSide(a, 0)
        for (turn in 1..2) {
            tapPhoto(a, 0); tapText(dialog(), "Turn photo")
            assertEquals(90 * turn, a.photos[0].rotation)
            // Each turn adds 90 to the rotation and moves the red one side clockwise, modulo 4,
            // from wherever it started.
            assertEquals((side + turn) % 4, redSide(a, 0))
        }
        tapPhoto(a, 0); tapText(dialog(), "Swap places")
        assertTrue(a.b.preview.swapBanner.isVisible)
        tapPhoto(a, 2)
        assertEquals(listOf("c.jpg", "b.jpg", "a.png"), a.names())
        assertFalse(a.b.preview.swapBanner.isVisible)
        // The replacement picker is opened from the photo's dialog, and the new photo takes the
        // tapped photo's place in the list.
        pick(a, images("d.jpg")) { tapPhoto(a, 1); tapText(dialog(), "Use a different photo here") }
        assertEquals(listOf("c.jpg", "d.jpg", "a.png"), a.names())
        tapPhoto(a, 2); tapText(dialog(), "Remove this photo")
        assertEquals(listOf("c.jpg", "d.jpg"), a.names())
    }

    @Test fun optionsSheetTurnsSortsAndStartsOver() {
        val a = open(Mode.COLLAGE)
        pick(a, images("img10.jpg", "img2.jpg", "IMG1.jpg", "a.jpg"))
        tapTile(a, "2 × 3")
        a.b.buttons.optionsBtn.performClick()
        // Landscape swaps the fixed grid's columns and rows, turning 2 × 3 into 3 × 2.
        dialog().findViewById<View>(R.id.btnLandscape).performClick(); idle()
        assertEquals(Plan(3, 2, 1), a.plan)
        assertEquals("4 photos · A4 Landscape · 1 page", a.b.bar.toolbar.subtitle)
        dialog().findViewById<View>(R.id.sortBtn).performClick(); idle()
        // Sorting ignores case and compares runs of digits by value, so IMG1 comes before img2 and
        // img2 before img10.
        assertEquals(listOf("a.jpg", "IMG1.jpg", "img2.jpg", "img10.jpg"), a.names())
        a.b.buttons.optionsBtn.performClick()
        dialog().findViewById<View>(R.id.clearBtn).performClick()
        tapText(dialog(), "Start over")
        assertTrue(a.photos.isEmpty())
        assertTrue(a.b.preview.empty.isVisible)
    }

    @Test fun keepsWorkBetweenVisits() {
        val first = start(Mode.CONTACT)
        val files = images("a.jpg", "b.jpg")
        pick(first.get(), files)
        // Accepting the custom dialog without changing the wheels still turns automatic layout
        // off, and the reopened project must keep that.
        tapTile(first.get(), "Custom…")
        tapText(dialog(), "Use this")
        // Destroying the editor saves the project; its thumbnail is written in the background,
        // hence the wait.
        first.pause().stop().destroy()
        val id = Projects.all(ctx).single().id
        waitFor { Projects.thumbFile(ctx, id).exists() }

        val again = start(Mode.CONTACT, id)
        assertEquals(listOf("a.jpg", "b.jpg"), again.get().names())
        assertFalse(again.get().s.auto)
        again.pause().stop().destroy()

        // A photo whose file is gone is dropped; removing the last one deletes the project.
        File(files[1]).delete()
        // The missing file is noticed after opening, so the test waits for the list to shrink.
        val c = open(Mode.CONTACT, id)
        waitFor { c.photos.size == 1 }
        assertEquals("1 photo(s) are no longer on the phone and were removed", ShadowToast.getTextOfLatestToast())
        tapPhoto(c, 0); tapText(dialog(), "Remove this photo")
        assertNull(Projects.load(ctx, id))
        assertFalse(Projects.thumbFile(ctx, id).exists())

        // A restored photo never seen before gets its preview (and aspect) when its page is drawn.
        val s = Mode.COLLAGE.defaults()
        // The saved photo has no aspect; only drawing its page loads the 20 × 40 image, which
        // gives an aspect of 0.5.
        Projects.save(ctx, "restored", Mode.COLLAGE, s, listOf(Photo(android.net.Uri.fromFile(File(images("r.jpg", w = 20, h = 40)[0])), "r.jpg")))
        val r = open(Mode.COLLAGE, "restored")
        drawnAt(r, 0)
        waitFor { r.photos[0].aspect > 0f }
        assertEquals(0.5f, r.photos[0].aspect, 0.01f)
        // The first draw only started the loading; once loaded, the cell shows the image's own
        // colour, red, the first colour.
        assertNear(Color.RED, drawnAt(r, 0))
    }
}
