/*
 * Runs one editing screen for both collages and contact sheets, keeping an ordered photo list and
 * a mutable Settings object (s) from which a page Plan is derived. Every edit, whether adding,
 * removing, swapping, rotating, sorting, choosing a layout or changing an option, mutates photos
 * or s and then calls refresh(). refresh() recomputes plan with Geometry.plan, rebinds the preview
 * pager and layout list, and persists the project through saveState(). Pickers feed URIs into
 * addFiles() or replacePhoto(), which turn them into Photo items on a coroutine via makePhotos().
 * Saving and printing take a snapshot of photos, settings and plan, then render them on a
 * background dispatcher.
 */
package com.soldalia.simplecollage.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.databinding.ActivityEditorBinding
import com.soldalia.simplecollage.databinding.SheetOptionsBinding
import com.soldalia.simplecollage.model.Geometry
import com.soldalia.simplecollage.model.Labels
import com.soldalia.simplecollage.model.Mode
import com.soldalia.simplecollage.model.Paper
import com.soldalia.simplecollage.model.Photo
import com.soldalia.simplecollage.model.Plan
import com.soldalia.simplecollage.model.Projects
import com.soldalia.simplecollage.model.Settings
import com.soldalia.simplecollage.model.Spacing
import com.soldalia.simplecollage.render.Exporter
import com.soldalia.simplecollage.render.Pdfs
import com.soldalia.simplecollage.render.Renderer
import com.soldalia.simplecollage.render.SaveResult
import com.soldalia.simplecollage.render.Thumbs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shared screen for collage and contact sheet: pages, layouts, photos, save. */
class EditorActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_PROJECT = "project"

        /**
         * Mode travels as its enum name so onCreate can read it back with Mode.valueOf. A null
         * project leaves the extra null, and onCreate then creates a fresh id with
         * Projects.newId().
         */
        fun intent(ctx: Context, mode: Mode, project: String? = null) =
            Intent(ctx, EditorActivity::class.java)
                .putExtra(EXTRA_MODE, mode.name)
                .putExtra(EXTRA_PROJECT, project)
    }

    /**
     * Set in onCreate before any other member touches it. It is public and lateinit, so reading it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var b: ActivityEditorBinding
    lateinit var mode: Mode
    /**
     * Starts as mode.defaults() and may be replaced wholesale by loadState(). After that, the
     * option listeners and layout choices change its fields in place and then call refresh().
     */
    lateinit var s: Settings
    /**
     * Order matters: swaps, sortByName and removals change it in place, and each of those paths
     * ends in refresh() so that plan and the saved project follow the new order.
     */
    val photos = mutableListOf<Photo>()

    private lateinit var projectId: String

    /**
     * Overwritten by the refresh() at the end of onCreate, and by every later refresh().
     * onThumbLoaded compares a fresh Geometry.plan against it to decide whether a full refresh is
     * needed.
     */
    var plan = Plan(1, 1, 1)
    /**
     * -1 means no swap is pending. Otherwise it holds the index of the first photo chosen for a
     * swap, and refresh() resets it to -1 whenever it falls outside photos.indices.
     */
    var swapFrom = -1

    /**
     * Index of the photo waiting for a replacement pick. It is written to the instance state so it
     * survives the activity being recreated while the picker is open.
     */
    private var replaceIndex = -1
    private lateinit var pagesAdapter: PagesAdapter
    private lateinit var layoutAdapter: LayoutAdapter

    /**
     * Lazy, so the indicator is only built the first time it is shown.
     */
    internal val busy by lazy { Busy(this) }
    /**
     * One preferences file per mode key. It is lazy because mode is only assigned in onCreate;
     * loadState() is its first reader and runs after mode is set.
     */
    private val prefs by lazy { getSharedPreferences("editor_${mode.key}", MODE_PRIVATE) }

    // --- Add paths ----------------------------------------------------------

    private val pickPhotos = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris -> addFiles(uris) }

    /**
     * System document picker, launched with a MIME-type array that pickEasy chooses per mode.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> addFiles(uris) }

    /**
     * Single-photo system picker for replacements. The uri is null when the user backs out, and
     * nothing happens then.
     */
    private val pickReplace = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) replacePhoto(uri) }

    /**
     * A null result means the picker was cancelled. useSystemPicker hands off to the system
     * document picker; only contact sheets also accept application/pdf there.
     */
    private val pickEasy = registerForActivityResult(PickFiles()) { res ->
        if (res != null) {
            if (res.useSystemPicker) {
                pickFiles.launch(
                    if (mode == Mode.CONTACT) arrayOf("image/*", "application/pdf")
                    else arrayOf("image/*")
                )
            } else addFiles(res.uris)
        }
    }

    /**
     * Replacing needs one image, so only the first returned URI is used. The system fallback is
     * image-only.
     */
    private val pickEasyReplace = registerForActivityResult(PickFiles()) { res ->
        if (res != null) {
            if (res.useSystemPicker) {
                pickReplace.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            } else res.uris.firstOrNull()?.let { replacePhoto(it) }
        }
    }

    // --- Lifecycle ----------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra makes !! throw, and an unknown name makes valueOf throw. runCatching
        // turns either case into COLLAGE.
        mode = runCatching { Mode.valueOf(intent.getStringExtra(EXTRA_MODE)!!) }
            .getOrDefault(Mode.COLLAGE)
        // Defaults come first; loadState() may then swap in a saved project's settings.
        s = mode.defaults()

        // Saved state is checked before the intent. A recreated screen for a new project keeps the
        // id it already made instead of calling newId() again and losing track of the project
        // saved under the first id.
        projectId = savedInstanceState?.getString("project")
            ?: intent.getStringExtra(EXTRA_PROJECT) ?: Projects.newId()

        enableEdgeToEdge()
        b = ActivityEditorBinding.inflate(layoutInflater)
        setContentView(b.root)
        setUpInsets(
            this,
            b.root,
            b.bar.root,
            listOf(b.buttons.root),
            listOf(b.content)
        )

        // Header.
        b.bar.toolbar.title = mode.title
        b.bar.toolbar.setNavigationIcon(R.drawable.ic_back)
        b.bar.toolbar.navigationIcon?.setTint(Color.WHITE)
        b.bar.toolbar.navigationContentDescription = "Back"
        b.bar.toolbar.setNavigationOnClickListener { finish() }

        // Restore state.
        loadState()
        // loadState() has already filled photos and s by this point. The pending replace and swap
        // indexes come back from saved state, with -1 meaning none.
        replaceIndex = savedInstanceState?.getInt("replace", -1) ?: -1
        swapFrom = savedInstanceState?.getInt("swap", -1) ?: -1

        // Preview pager.
        pagesAdapter = PagesAdapter(this)
        b.preview.pager.adapter = pagesAdapter
        // Keeps one neighbouring page bound on each side, so a swipe shows an already drawn page.
        b.preview.pager.offscreenPageLimit = 1
        b.preview.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Keeps the "Page x of y" label in step with swipes.
            override fun onPageSelected(position: Int) = updatePageLabel()
        })

        // Layout choices: a two-column grid or a horizontal row, depending on
        // the tiles_grid resource.
        layoutAdapter = LayoutAdapter(this)
        b.layoutList.layoutManager =
            if (resources.getBoolean(R.bool.tiles_grid)) GridLayoutManager(this, 2)
            else LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        b.layoutList.adapter = layoutAdapter
        // refresh() calls rebuild() after every edit; with no item animator the tiles update
        // without change animations.
        b.layoutList.itemAnimator = null

        setUpEmptyScreen()

        b.buttons.addBtn.setOnClickListener { addMenu() }
        b.buttons.optionsBtn.setOnClickListener { optionsSheet() }
        b.buttons.saveBtn.setOnClickListener { saveMenu() }
        // Cancelling a swap only clears the pending index; refresh() then hides the banner.
        b.preview.swapCancel.setOnClickListener { swapFrom = -1; refresh() }

        // The first refresh sets plan and visibility. It also runs saveState(), which deletes the
        // project record while the photo list is empty.
        refresh()
        // selectedIndex() can be negative when no tile matches; coerceAtLeast(0) keeps the scroll
        // target valid.
        b.layoutList.scrollToPosition(layoutAdapter.selectedIndex().coerceAtLeast(0))
        // Only a restored project can hold stale URIs, so the check is skipped when the list is
        // empty.
        if (photos.isNotEmpty()) dropUnavailablePhotos()
    }

    override fun onPause() {
        // Each time the screen loses focus, the current first page is stored as the project's
        // thumbnail.
        super.onPause(); saveThumb()
    }

    /** Renders the first page small and stores it as the project thumbnail. */
    private fun saveThumb() {
        // An empty project is deleted by saveState(), so it gets no thumbnail.
        if (photos.isEmpty()) return
        val maxEdge = 360
        // Scales the longer page edge to 360 px. For example, pageW 210 and pageH 297 give ppp ≈
        // 1.212 and a 254 × 360 bitmap; coerceAtLeast(1) keeps degenerate sizes drawable.
        val ppp = maxEdge / maxOf(s.pageW, s.pageH).toFloat()
        val bmp = Bitmap.createBitmap(
            (s.pageW * ppp).toInt().coerceAtLeast(1),
            (s.pageH * ppp).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val c = Canvas(bmp).apply { drawColor(Color.WHITE) }
        // Only page 0's ops are drawn, with images taken from Thumbs.get for each photo's URI.
        Renderer.drawCanvas(
            c, ppp, Renderer.ops(0, photos, s, plan), s,
            { Thumbs.get(it.photo.uri) }, true, false
        )
        val id = projectId
        // The drawing happens on the main thread, and only the file write moves to IO. runCatching
        // drops write errors so a failed thumbnail never crashes the app while pausing.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { Projects.saveThumb(applicationContext, id, bmp) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones onCreate reads back.
        outState.putInt("replace", replaceIndex)
        outState.putInt("swap", swapFrom)
        outState.putString("project", projectId)
    }

    /**
     * Texts and icons differ by mode. In collage mode pickBtn keeps the text set in its layout.
     */
    private fun setUpEmptyScreen() {
        val e = b.preview
        if (mode == Mode.COLLAGE) {
            e.emptyIcon.setImageResource(R.drawable.ic_collage)
            e.emptyTitle.text = "Make a collage"
            e.emptyText.text =
                "Put a few photos together on one page,\nthen save or print it."
            e.filesBtn.text = "Choose from Gallery instead"
            e.filesBtn.setIconResource(R.drawable.ic_photos)
        } else {
            e.emptyIcon.setImageResource(R.drawable.ic_contact_sheet)
            e.emptyTitle.text = "Make a contact sheet"
            e.emptyText.text =
                "Put many photos or PDF pages on a page.\nThe app works out the best layout for you."
            e.pickBtn.text = "Select Photos or PDFs"
            e.filesBtn.text = "Choose from Gallery instead"
            e.filesBtn.setIconResource(R.drawable.ic_photos)
        }
        // In both modes pickBtn opens the app's own file picker and filesBtn opens the system
        // gallery picker.
        e.pickBtn.setOnClickListener { pickFromFiles() }
        e.filesBtn.setOnClickListener { pickFromGallery() }
    }

    // --- State & refresh ----------------------------------------------------

    fun refresh() {
        // Every edit funnels through refresh(), which rebuilds all derived UI from photos and s.
        plan = Geometry.plan(photos, s, mode)

        // A saved multi-page request may no longer match any suggested grid;
        // fall back to one page in that case.
        if (mode == Mode.CONTACT && s.auto && s.autoPages > 1 &&
            Geometry.suggestions(photos, s).none { it.cols == plan.cols && it.rows == plan.rows }
        ) {
            // The request is reset to one page, and the plan is computed again under that setting.
            s.autoPages = 1
            plan = Geometry.plan(photos, s, mode)
        }

        // After a removal or clear, swapFrom may point past the end; dropping it here keeps
        // onPhotoTap from swapping with an invalid index.
        if (swapFrom !in photos.indices) swapFrom = -1

        val empty = photos.isEmpty()
        b.preview.empty.isVisible = empty
        b.controls.isVisible = !empty
        b.preview.pager.isVisible = !empty

        // Rebind every page to the new plan.
        pagesAdapter.notifyDataSetChanged()
        // The page count can shrink after removals or option changes; this moves the pager onto
        // the new last page.
        if (b.preview.pager.currentItem >= plan.pages) {
            b.preview.pager.setCurrentItem(plan.pages - 1, false)
        }
        updatePageLabel()

        // Toolbar subtitle: photo count, paper and page count.
        b.bar.toolbar.subtitle = if (empty) null else buildString {
            // Singular only for exactly one photo, so 1 gives "1 photo" and 12 gives "12 photos".
            append("${photos.size} ${if (photos.size == 1) "photo" else "photos"}")
            append(" · ${s.paperName}")
            append(" · ")
            if (plan.pages == 1) append("1 page") else append("${plan.pages} pages")
        }

        b.layoutHint.text = if (mode == Mode.CONTACT) "Choose how many pages:" else "Choose a layout:"

        layoutAdapter.rebuild()
        b.preview.swapBanner.isVisible = swapFrom >= 0
        // The text is set even while the banner is hidden. The index is shown 1-based, so swapFrom
        // 0 reads "photo 1".
        b.preview.swapText.text = "Now tap the photo to swap with photo ${swapFrom + 1}"

        // Saving on every refresh means each edit is persisted right away, with no explicit save
        // step.
        saveState()
    }

    private fun updatePageLabel() {
        // The label is only worth showing when there is more than one page to swipe through.
        b.preview.pageLabel.isVisible = photos.isNotEmpty() && plan.pages > 1
        b.preview.pageLabel.text =
            "Page ${b.preview.pager.currentItem + 1} of ${plan.pages}  ·  swipe for more"
    }

    /**
     * An empty list deletes the project record instead of saving it. Paper and orientation also go
     * to the per-mode prefs, where loadState() reads them as defaults for new projects.
     */
    private fun saveState() {
        if (photos.isEmpty()) Projects.delete(this, projectId)
        else Projects.save(this, projectId, mode, s, photos)
        prefs.edit()
            .putString("paper", s.paper.name)
            .putBoolean("landscape", s.landscape)
            .apply()
    }

    /**
     * A saved project wins entirely and returns early, so the prefs are only consulted for new
     * projects.
     */
    private fun loadState() {
        Projects.load(this, projectId)?.let { project ->
            s = project.settings
            photos.addAll(project.photos)
            return
        }
        // A stored paper name that no longer matches a Paper entry makes valueOf throw, and
        // runCatching keeps the default paper.
        prefs.getString("paper", null)?.let { runCatching { s.paper = Paper.valueOf(it) } }
        s.landscape = prefs.getBoolean("landscape", false)
    }

    private fun dropUnavailablePhotos() {
        // The list is snapshotted so the IO work never reads the list the UI thread may be
        // changing.
        val loaded = photos.toList()
        lifecycleScope.launch {
            // A photo counts as missing when it can no longer be opened.
            val missing = withContext(Dispatchers.IO) {
                // A null stream fails the !! and counts as missing, just like any exception from
                // the resolver.
                loaded.filter { p ->
                    runCatching { contentResolver.openInputStream(p.uri)!!.close() }.isFailure
                }
            }
            if (missing.isNotEmpty()) {
                // Only the photos found missing are removed; photos added while the check ran stay
                // in place.
                photos.removeAll(missing.toSet())
                refresh()
                toast(this@EditorActivity, "${missing.size} photo(s) are no longer on the phone and were removed")
            }
        }
    }

    // --- Adding photos ------------------------------------------------------

    private fun pickFromGallery() =
        pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

    /**
     * Contact sheets accept both images and PDFs, while collages accept images only.
     */
    private fun pickFromFiles() = pickEasy.launch(
        if (mode == Mode.CONTACT) PickRequest(
            PickKind.BOTH, title = "Choose photos or PDFs"
        ) else PickRequest(PickKind.IMAGES, title = "Choose photos")
    )

    /**
     * The options differ by mode. Only the contact-sheet menu explains that the gallery path gives
     * no file names.
     */
    private fun addMenu() {
        BigMenu(this, "Add more").apply {
            if (mode == Mode.CONTACT) {
                item(R.drawable.ic_folder, "Photos or PDFs", "Shows pictures of every file · keeps file names") {
                    pickFromFiles()
                }
                item(R.drawable.ic_photos, "From Gallery", "File names are not available from the Gallery") {
                    pickFromGallery()
                }
            } else {
                item(
                    R.drawable.ic_folder, "Photos",
                    "Recent, Downloads, WhatsApp, Camera…"
                ) { pickFromFiles() }
                item(R.drawable.ic_photos, "From Gallery") { pickFromGallery() }
            }
        }.show()
    }

    /**
     * Name lookup falls back in order: the provider's DISPLAY_NAME, then the URI's last path
     * segment, then "photo". A failed query, a null cursor, no row or a null column all move on to
     * the next choice.
     */
    private fun displayName(uri: Uri): String =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "photo"

    /** Turns picked URIs into photos; PDFs become one photo per page. */
    private suspend fun makePhotos(uris: List<Uri>): List<Photo> {
        val out = mutableListOf<Photo>()
        // Counts PDFs that Pdfs.toPhotos could not turn into pages, that is, those returning null.
        var failed = 0
        busy.show("Loading…")
        // The finally block hides the busy indicator even when loading throws or the coroutine is
        // cancelled.
        try {
            uris.forEachIndexed { i, uri ->
                busy.update("Getting file ${i + 1} of ${uris.size}…")
                // Keep read access across restarts where the URI allows it.
                withContext(Dispatchers.IO) {
                    // Failures are ignored, so a URI that offers no persistable grant still loads
                    // for this session.
                    runCatching {
                        contentResolver.takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                }
                // file: URIs have no provider MIME type, so the extension decides, ignoring case,
                // which means ".PDF" also matches.
                val isPdf = if (uri.scheme == "file") {
                    (uri.path ?: "").endsWith(".pdf", true)
                } else withContext(Dispatchers.IO) {
                    contentResolver.getType(uri) == "application/pdf"
                }
                if (isPdf) {
                    val fromPdf = withContext(Dispatchers.IO) {
                        // The callback's p is zero-based, hence p + 1 in the message.
                        Pdfs.toPhotos(applicationContext, uri) { p, of ->
                            busy.update("File ${i + 1} of ${uris.size} is a PDF\nReading page ${p + 1} of $of…")
                        }
                    }
                    // A PDF that cannot be read adds nothing; an image always adds exactly one
                    // Photo.
                    if (fromPdf == null) failed++ else out.addAll(fromPdf)
                } else out.add(Photo(uri, withContext(Dispatchers.IO) { displayName(uri) }))
            }
            // Preload thumbnails, showing progress.
            busy.update("Loading photos… 0 / ${out.size}")
            var loaded = 0
            // Each callback advances the counter, so with 10 photos the text runs "1 / 10" up to
            // "10 / 10".
            Thumbs.preload(this, out) { busy.update("Loading photos… ${++loaded} / ${out.size}") }
        } finally {
            busy.hide()
        }
        // The toast comes after busy.hide(), so it is not covered by the indicator.
        if (failed > 0) toast(this, "$failed PDF(s) could not be opened (damaged or password-protected)")
        return out
    }

    private fun addFiles(uris: List<Uri>) {
        // A cancelled picker can deliver an empty list, and that is ignored.
        if (uris.isEmpty()) return
        lifecycleScope.launch {
            // New items are appended after the existing photos, and only once all of them have
            // loaded.
            photos.addAll(makePhotos(uris))
            refresh()
            b.layoutList.scrollToPosition(layoutAdapter.selectedIndex().coerceAtLeast(0))
        }
    }

    private fun replacePhoto(uri: Uri) {
        // The pending index is taken and cleared at once, so a later pick cannot reuse a stale
        // index.
        val i = replaceIndex
        replaceIndex = -1
        if (i !in photos.indices) return
        lifecycleScope.launch {
            makePhotos(listOf(uri)).firstOrNull()?.let { new ->
                if (i in photos.indices) { photos[i] = new; refresh() }
            }
        }
    }

    // --- Photo actions (open menu / swap) -----------------------------------

    fun onPhotoTap(i: Int) {
        if (i !in photos.indices) return
        // While a swap is pending, the next tap completes it: tapping another photo swaps the two,
        // and tapping the same photo just cancels.
        if (swapFrom >= 0) { if (i != swapFrom) Collections.swap(photos, swapFrom, i); swapFrom = -1; refresh(); return }
        val photo = photos[i]
        BigMenu(this, "Photo ${i + 1} · ${photo.name}").apply {
            item(R.drawable.ic_rotate, "Turn photo", "Turns it a quarter turn to the right") {
                // Cycles through 0, 90, 180 and 270, then back to 0.
                photo.rotation = (photo.rotation + 90) % 360; refresh()
            }
            item(R.drawable.ic_swap, "Swap places", "Then tap the photo it should swap with") {
                swapFrom = i; refresh()
            }
            item(R.drawable.ic_add_photo, "Use a different photo here") {
                // Stored before the picker opens; replacePhoto reads it when the result arrives.
                replaceIndex = i
                pickEasyReplace.launch(PickRequest(PickKind.IMAGES, false, title = "Choose the new photo"))
            }
            // An opaque red ARGB value marks this as the destructive choice.
            item(R.drawable.ic_delete, "Remove this photo", color = 0xFFC62828.toInt()) {
                // removeAt shifts later indexes down; refresh() then clears a swapFrom that no
                // longer fits.
                photos.removeAt(i); refresh()
            }
        }.show()
    }

    /** Redraws the attached pages when a thumbnail finishes loading. */
    fun onThumbLoaded() {
        // Thumbnail callbacks can arrive after the activity is gone, and touching its views then
        // is skipped.
        if (isDestroyed) return
        // If the decoded bitmaps changed the automatic layout, recompute the
        // whole plan and let refresh() bind every page to it.
        if (s.auto && Geometry.plan(photos, s, mode) != plan) { refresh(); return }
        // When the plan is unchanged, only the pages currently attached are redrawn.
        pagesAdapter.attached.forEach { it.invalidate() }
    }

    private fun sortByName() {
        // Splits a name into alternating digit and non-digit runs, so "img10.jpg" becomes ["img",
        // "10", ".jpg"].
        val number = Regex("""\d+|\D+""")
        photos.sortWith { a, b ->
            val pa = number.findAll(a.name.lowercase()).map { it.value }.toList()
            val pb = number.findAll(b.name.lowercase()).map { it.value }.toList()
            var r = 0
            for (k in 0 until minOf(pa.size, pb.size)) {
                // Two digit runs compare as numbers, using BigInteger so very long runs cannot
                // overflow. Any other pair compares as plain text, so "1" sorts before "a", by
                // character order.
                r = pa[k].toBigIntegerOrNull()?.let { na -> pb[k].toBigIntegerOrNull()?.let { na.compareTo(it) } }
                    ?: pa[k].compareTo(pb[k])
                if (r != 0) break
            }
            // When all shared runs are equal, the name with fewer runs comes first, so "a" sorts
            // before "a1". With numeric runs, "img2" sorts before "img10" because 2 < 10.
            if (r != 0) r else pa.size - pb.size
        }
        refresh()
        toast(this, "Photos are now in file-name order")
    }

    // --- Layout -------------------------------------------------------------

    fun onLayoutChosen(item: LayoutChoice) {
        when (item) {
            is LayoutChoice.Auto -> s.auto = true
            is LayoutChoice.Fixed -> { s.auto = false; s.cols = item.cols; s.rows = item.rows }
            is LayoutChoice.Pages -> { s.auto = true; s.autoPages = item.s.request }
            is LayoutChoice.Custom -> { customGridDialog(); return }
        }
        // A new layout can change the page count completely, so the preview returns to the first
        // page.
        b.preview.pager.setCurrentItem(0, false)
        refresh()
    }

    private fun customGridPicker(activity: EditorActivity, value: Int): NumberPicker {
        return NumberPicker(activity).apply {
            minValue = 1
            maxValue = 20
            // Wheels run from 1 to 20. The starting value is clamped, so a current grid outside
            // that range still shows a valid number.
            this.value = value.coerceIn(1, 20)
            wrapSelectorWheel = false
        }
    }

    /**
     * Builds a label above a centred wheel, used once for "Across" and once for "Down".
     */
    private fun customGridColumn(activity: EditorActivity, label: String, wheel: NumberPicker): LinearLayout {
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        column.addView(
            TextView(activity).apply {
                text = label
                textSize = 18f
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        column.addView(
            wheel,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER_HORIZONTAL }
        )
        return column
    }

    private fun customGridDialog() {
        // Wheels start from the current plan's grid, which may be an automatic one.
        val across = customGridPicker(this, plan.cols)
        val down = customGridPicker(this, plan.rows)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, (16 * dp).toInt(), 0, 0)
            addView(
                customGridColumn(this@EditorActivity, "Across", across),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                TextView(this@EditorActivity).apply {
                    text = "×"
                    textSize = 26f
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            addView(
                customGridColumn(this@EditorActivity, "Down", down),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Photos across and down")
            .setView(content)
            .setPositiveButton("Use this") { _, _ ->
                s.auto = false
                s.cols = across.value
                s.rows = down.value
                b.preview.pager.setCurrentItem(0, false)
                refresh()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // --- Options sheet ------------------------------------------------------

    private fun optionsSheet() {
        val sheet = BottomSheetDialog(this)
        val ob = SheetOptionsBinding.inflate(layoutInflater)

        // Paper sizes as chips.
        Paper.entries.forEach { p ->
            ob.paperChips.addView(
                (layoutInflater.inflate(R.layout.item_chip, ob.paperChips, false) as Chip).apply {
                    // Each chip needs a unique id so the chip group can report which one is
                    // checked.
                    id = View.generateViewId()
                    text = p.label
                    textSize = 17f
                    // The Paper is kept on the chip itself, and the listener below reads it back
                    // from there.
                    tag = p
                    isChecked = p == s.paper
                }
            )
        }

        // Initial checks are made before any listener is attached, so opening the sheet does not
        // trigger refresh() or change settings.
        ob.orientGroup.check(if (s.landscape) R.id.btnLandscape else R.id.btnPortrait)
        ob.fitGroup.check(if (s.fill) R.id.btnFill else R.id.btnFit)
        ob.rotateSwitch.isChecked = s.autoRotate
        ob.labelGroup.check(
            when (s.labels) {
                Labels.NONE -> R.id.btnLabelNone
                Labels.NUMBERS -> R.id.btnLabelNum
                Labels.NAMES -> R.id.btnLabelName
            }
        )
        ob.spacingGroup.check(
            when (s.spacing) {
                Spacing.TIGHT -> R.id.btnSpaceS
                Spacing.NORMAL -> R.id.btnSpaceM
                Spacing.WIDE -> R.id.btnSpaceL
            }
        )
        ob.bordersSwitch.isChecked = s.borders

        ob.paperChips.setOnCheckedStateChangeListener { group, ids ->
            val id = ids.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val chip = group.findViewById<Chip>(id) ?: return@setOnCheckedStateChangeListener
            s.paper = chip.tag as Paper
            refresh()
        }
        ob.orientGroup.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            val landscape = id == R.id.btnLandscape
            // Re-checking the current orientation does nothing, so the grid is not flipped twice.
            if (landscape != s.landscape) {
                s.landscape = landscape
                // Swap across and down so the grid turns with the paper.
                val across = s.cols
                s.cols = s.rows
                s.rows = across
                refresh()
            }
        }
        ob.fitGroup.addOnButtonCheckedListener { _, id, checked ->
            if (checked) { s.fill = id == R.id.btnFill; refresh() }
        }
        ob.rotateSwitch.setOnCheckedChangeListener { _, on -> s.autoRotate = on; refresh() }
        ob.labelGroup.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            // Any id other than the two named buttons maps to NONE, which matches the btnLabelNone
            // case.
            s.labels = when (id) {
                R.id.btnLabelNum -> Labels.NUMBERS
                R.id.btnLabelName -> Labels.NAMES
                else -> Labels.NONE
            }
            refresh()
        }
        ob.spacingGroup.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            // Any id other than the small and large buttons maps to NORMAL.
            s.spacing = when (id) {
                R.id.btnSpaceS -> Spacing.TIGHT
                R.id.btnSpaceL -> Spacing.WIDE
                else -> Spacing.NORMAL
            }
            refresh()
        }
        ob.bordersSwitch.setOnCheckedChangeListener { _, on -> s.borders = on; refresh() }

        // The sheet is dismissed first so the sort result and toast are seen on the main screen.
        ob.sortBtn.setOnClickListener { sheet.dismiss(); sortByName() }
        ob.clearBtn.setOnClickListener {
            sheet.dismiss()
            MaterialAlertDialogBuilder(this)
                .setTitle("Start over?")
                .setMessage("This removes all ${photos.size} photos from this ${mode.title.lowercase()}. Your photos themselves are not deleted.")
                .setPositiveButton("Start over") { _, _ ->
                    photos.clear(); swapFrom = -1; s.autoPages = 1
                    b.preview.pager.setCurrentItem(0, false)
                    refresh()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        sheet.setContentView(ob.root)
        // Opens fully expanded, and dragging down closes it without stopping at a collapsed state.
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.behavior.skipCollapsed = true
        sheet.show()
    }

    // --- Save ---------------------------------------------------------------

    private val dpi = 300

    /**
     * The same folder name is used by the exporters and in the save menu's hints.
     */
    internal fun folder() = if (mode == Mode.CONTACT) "Contact Sheets" else "Collages"

    private fun saveMenu() {
        // Saving or loading is already in progress, so a second menu is not offered.
        if (busy.active) return
        val pages = if (plan.pages == 1) "1 page" else "${plan.pages} pages"
        BigMenu(this, "Save or Print ($pages)").apply {
            item(R.drawable.ic_pdf, "Save as PDF", "One file with all pages · Download/${folder()}") {
                export(pdf = true)
            }
            item(
                R.drawable.ic_photos,
                if (plan.pages == 1) "Save as JPG picture" else "Save as JPG pictures",
                "${if (plan.pages == 1) "Shows in Gallery" else "One picture per page, shows in Gallery"} · Pictures/${folder()}"
            ) { export(pdf = false) }
            item(R.drawable.ic_print, "Print", "Send straight to a printer") { print() }
        }.show()
    }

    private fun export(pdf: Boolean) {
        // Photos, settings and plan are captured now, so edits made while the file is written do
        // not change the output.
        val src = photos.toList()
        val st = s.copy()
        val pl = plan
        // Locale.US keeps the timestamp digits and format fixed whatever the device language.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val base = "${mode.filePrefix}_$stamp"
        busy.show("Saving…")
        lifecycleScope.launch {
            // Called with i equal to total once all pages are done, which switches the text to
            // "Finishing…".
            val progress = { i: Int, total: Int ->
                busy.update(if (i < total) "Saving page ${i + 1} of $total…" else "Finishing…")
            }
            val result = runCatching {
                withContext(Dispatchers.Default) {
                    if (pdf) Exporter.savePdf(this@EditorActivity, src, st, pl, dpi, base, folder(), progress)
                    else Exporter.saveJpg(this@EditorActivity, src, st, pl, dpi, base, folder(), progress)
                }
            }
            // Hidden before any result dialog appears.
            busy.hide()
            result.onSuccess(::showSaved).onFailure {
                // Leaving the screen cancels the job; that is no failure to show.
                if (it is CancellationException) throw it
                // Any other failure is shown with its message, or with the exception text when
                // there is no message.
                MaterialAlertDialogBuilder(this@EditorActivity)
                    .setTitle("Could not save")
                    .setMessage(it.message ?: it.toString())
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }

    private fun showSaved(r: SaveResult) {
        // One file shows its name, while several show a count and the first name, such as "3
        // pictures (name …)".
        val how = if (r.uris.size == 1) r.names.first() else "${r.uris.size} pictures (${r.names.first()} …)"
        MaterialAlertDialogBuilder(this)
            .setTitle("Saved ✓")
            .setMessage("$how\n\nFolder: ${r.folder}" +
                if (r.skipped > 0) "\n\n⚠ ${r.skipped} photo(s) could not be read and were left blank." else "")
            .setPositiveButton("Share") { _, _ ->
                val send = if (r.uris.size == 1)
                    Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, r.uris.first())
                else Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(r.uris))
                send.setType(r.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(send, "Share"))
            }
            .setNeutralButton("Open") { _, _ ->
                if (runCatching {
                    startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(r.uris.first(), r.mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                }.isFailure) toast(this, "No app found to open this file")
            }
            .setNegativeButton("Done", null)
            .show()
    }

    private fun print() {
        // The same snapshot is taken as in export(), so the printed pages match what was shown
        // when Print was tapped.
        val src = photos.toList()
        val st = s.copy()
        val pl = plan
        busy.show("Getting ready to print…")
        lifecycleScope.launch {
            // Remove earlier print files from the cache.
            cacheDir.listFiles { f -> f.name.startsWith("print_") }?.forEach { it.delete() }
            // The millisecond timestamp gives each print job its own file name.
            val file = File(cacheDir, "print_${System.currentTimeMillis()}.pdf")
            val built = runCatching {
                withContext(Dispatchers.Default) {
                    // The progress callback is a no-op, because printing shows only the fixed busy
                    // text.
                    file.outputStream().use { Exporter.writePdf(this@EditorActivity, src, st, pl, dpi, it) { _, _ -> } }
                }
            }
            busy.hide()
            built.onSuccess {
                // Colour print job without margins.
                val attrs = PrintAttributes.Builder()
                    .setMediaSize(Exporter.mediaSize(st))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()
                (getSystemService(PRINT_SERVICE) as PrintManager)
                    .print(mode.title, Exporter.FilePrintAdapter(file, pl.pages, mode.filePrefix), attrs)
            }.onFailure {
                // Cancellation is rethrown like in export(); other errors become a toast with the
                // message.
                if (it is CancellationException) throw it
                toast(this@EditorActivity, "Could not prepare to print: ${it.message}")
            }
        }
    }

    /**
     * The busy indicator is hidden before the activity goes away.
     */
    override fun onDestroy() { busy.hide(); super.onDestroy() }
}
