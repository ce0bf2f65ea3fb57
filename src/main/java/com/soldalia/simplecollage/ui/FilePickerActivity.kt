/*
 * Shows a grid chooser for photos, PDFs or both, or, in folder mode, lets the user walk folders
 * and pick one to save into, returning the choice to the caller as string extras on the result
 * Intent. Each tap on a place chip, a folder row, the up button or the sort button sets `place`
 * and `dir` and calls load(). load() lists the folder, or asks the media library for the recent
 * view, on the IO dispatcher, then swaps `entries` and redraws the grid and bars. The selection is
 * a set of file paths kept across folders and across recreation. The last place and folder for
 * each pick kind and mode is stored in preferences and reopened next time.
 */
package com.soldalia.simplecollage.ui

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.databinding.ActivityPickerBinding
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

// Chooser for photos and PDFs, or for a folder to save into. It lists the
// phone's own folders as places to start from; the system file manager is
// offered as a fallback.
//
// Newest-first is the default inside a folder too.

class FilePickerActivity : AppCompatActivity() {

    lateinit var b: ActivityPickerBinding

    /**
     * Parsed from the "kind" extra with valueOf, so an extra that names no PickKind constant
     * throws here and the screen does not open.
     */
    lateinit var kind: PickKind
    private var multiple = true

    // folderMode: choose a folder instead of files
    private var folderMode = false

    /**
     * Grid rows. Item.pdf tells which thumbnail loader and badge to use, and Item.modified is in
     * milliseconds. Items are data classes, so indexOf in toggle() finds an entry by value.
     */
    sealed class Entry {
        data class Folder(val file: File) : Entry()
        data class Item(val file: File, val pdf: Boolean, val modified: Long) : Entry()
    }

    // A starting point; going up stops at its folder. A null dir means the
    // recent list.
    private class Place(val key: String, val label: String, val dir: File?)

    /**
     * Built once in onCreate, and each chip's tag is one of these keys. `place` is always one of
     * these same objects, so the identity comparison in the chip listener is reliable.
     */
    private lateinit var places: List<Place>
    private var place: Place? = null
    /**
     * Folder now shown; null means the recent view, which has no folder and so no up button or
     * sort.
     */
    private var dir: File? = null

    /**
     * Insertion-ordered set of absolute paths: duplicates collapse, the result keeps tap order,
     * and choices made in one folder survive moving to another.
     */
    private val selected = LinkedHashSet<String>()
    private val adapter = GridAdapter()
    /**
     * Replaced whole by each finished load; the adapter and the span lookup both read it, so they
     * always agree.
     */
    private var entries = emptyList<Entry>()

    private val prefs by lazy { getSharedPreferences("picker", Context.MODE_PRIVATE) }
    private var byName = false            // false = newest first = the default
    /**
     * Incremented by each load() call; a listing whose token is no longer current is thrown away.
     */
    private var loadToken = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kind = PickKind.valueOf(intent.getStringExtra("kind") ?: PickKind.IMAGES.name)
        multiple = intent.getBooleanExtra("multiple", true)
        folderMode = intent.getBooleanExtra("folderMode", false)
        enableEdgeToEdge()
        b = ActivityPickerBinding.inflate(layoutInflater)
        setContentView(b.root)

        setUpInsets(this, b.root, b.bar.root, listOf(b.bottomBar))
        b.bar.toolbar.title = intent.getStringExtra("title") ?: "Choose"
        b.bar.toolbar.setNavigationIcon(R.drawable.ic_close)
        b.bar.toolbar.navigationIcon?.setTint(Color.WHITE)
        b.bar.toolbar.navigationContentDescription = "Cancel"
        b.bar.toolbar.setNavigationOnClickListener { finish() }

        savedInstanceState?.getStringArrayList("selected")?.let { selected.addAll(it) }
        byName = prefs.getBoolean("byName", false)

        // Tiles track the screen width, at least 3 per row.
        val widthDp = resources.displayMetrics.widthPixels / dp
        // folders are taken out of the photo columns: a folder is a row to read,
        // not a tile to square
        val spans = maxOf(3, (widthDp / 125f).toInt())
        // With `spans` columns a photo tile takes one span. Example: a 392 dp wide screen gives
        // 392 / 125 = 3.1, so 3 columns, and a 640 dp one gives 5.
        b.grid.layoutManager =
            GridLayoutManager(this, spans).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Reads `entries` at layout time, so a folder row always spans the whole width
                    // of the current list.
                    override fun getSpanSize(position: Int) =
                        if (entries.getOrNull(position) is Entry.Folder) spans else 1
                }
            }
        b.grid.adapter = adapter
        // With no animator, the notifyItemChanged call on each tap redraws the tile in place
        // without the default change fade.
        b.grid.itemAnimator = null

        // Ask for all-files access; fall back to the general settings list.
        b.permBtn.setOnClickListener {
            // The per-app settings screen can be missing on some devices; startActivity then
            // throws, and the general list is tried instead. A second failure is swallowed,
            // leaving the panel as it was.
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")))
            }.onFailure {
                runCatching { startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) }
            }
        }
        b.systemBtn.visibility = if (folderMode) View.GONE else View.VISIBLE
        b.systemBtn.setOnClickListener {
            // Tells the caller to open the system file manager itself; no paths are sent. It is
            // hidden in folder mode.
            setResult(Activity.RESULT_OK, Intent().putExtra("system", true))
            finish()
        }

        b.upBtn.setOnClickListener { goUp() }
        b.sortBtn.setOnClickListener {
            // The order is saved at once, so every later pick opens with it, then the current
            // folder is listed again.
            byName = !byName
            prefs.edit().putBoolean("byName", byName).apply()
            load()
        }
        b.secondBtn.setOnClickListener {
            if (folderMode) newFolder() else selectAllToggle()
        }
        b.doneBtn.setOnClickListener { finishWithResult() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // goUp() returns false at the top of a place or in the recent view, so back leaves
                // the screen only from there.
                if (!goUp()) finish()
            }
        })

        // Places as chips.
        places = buildPlaces()
        for (p in places) {
            val chip = layoutInflater.inflate(R.layout.item_chip, b.places, false) as Chip
            // ChipGroup reports checked chips by view id, so each inflated chip needs its own id;
            // the place key travels in the tag.
            chip.id = View.generateViewId()
            chip.text = p.label
            chip.tag = p.key
            chip.textSize = 16f
            chip.chipMinHeight = 48f * dp
            b.places.addView(chip)
        }
        b.places.setOnCheckedStateChangeListener { group, checked ->
            val id = checked.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val tag = group.findViewById<Chip>(id)?.tag ?: return@setOnCheckedStateChangeListener
            // first() cannot fail here because every chip tag came from `places`.
            val next = places.first { it.key == tag }
            // Stops a reload when the chip is re-checked for the place already shown, as
            // checkChip() does during onCreate; without it the restored subfolder would be reset
            // to the place's root.
            if (next == place) return@setOnCheckedStateChangeListener
            place = next
            dir = next.dir
            load()
        }

        // The last place and folder used for this kind of pick open again.
        val savedPlace = prefs.getString("place_${kind}_$folderMode", null)
        // Keys combine kind and mode, for example "dir_PDFS_true", so each kind of pick remembers
        // its own spot. A saved folder that no longer exists is dropped.
        val savedDir = prefs.getString("dir_${kind}_$folderMode", null)
            ?.let(::File)
            ?.takeIf { it.isDirectory }
        // An unknown or missing saved key falls back to the first place: Recent for file picks,
        // Downloads in folder mode.
        place = places.firstOrNull { it.key == savedPlace } ?: places.first()
        // The saved folder is used only if it lies under the chosen place's folder; otherwise the
        // place's root is used, and for Recent that root is null, giving the recent view.
        dir = savedDir?.takeIf { n ->
            val root = place?.dir
            root != null && n.path.startsWith(root.path)
        } ?: place?.dir
        // After recreation the folder saved in the instance state wins over the stored preference.
        savedInstanceState?.getString("dir")?.let { dir = File(it) }
        checkChip()
        // Listing starts in onResume, once storage access is known.
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("selected", ArrayList(selected))
        dir?.let { outState.putString("dir", it.path) }
    }

    override fun onResume() {
        super.onResume()
        // All-files access decides the whole screen: without it only the permission panel shows
        // and nothing is listed. Checking here, rather than in onCreate, refreshes the screen on
        // return from the settings page.
        val canUseFiles = Environment.isExternalStorageManager()
        b.permPanel.visibility = if (canUseFiles) View.GONE else View.VISIBLE
        b.bottomBar.visibility = if (canUseFiles) View.VISIBLE else View.GONE
        b.placesScroll.visibility = if (canUseFiles) View.VISIBLE else View.GONE
        b.pathRow.visibility = if (canUseFiles) View.VISIBLE else View.GONE
        if (canUseFiles) load()
    }

    // ---- places -------------------------------------------------------------

    private fun buildPlaces(): List<Place> {
        // Places are listed in chip order. Recent is left out in folder mode because it has no
        // folder to save into.
        val store = Environment.getExternalStorageDirectory()
        val out = mutableListOf<Place>()
        if (!folderMode) out += Place("recent", "Recent", null)
        out += Place("download", "Downloads",
            File(store, Environment.DIRECTORY_DOWNLOADS))

        // The first candidate that exists wins, so the Android/media location is taken over the
        // older top-level one when both are present.
        listOf("Android/media/com.whatsapp/WhatsApp/Media",
            "WhatsApp/Media")
            .map { File(store, it) }.firstOrNull { it.isDirectory }?.let {
                out += Place("whatsapp", "WhatsApp", it)
            }
        listOf("Android/media/com.whatsapp.w4b/WhatsApp Business/Media")
            .map { File(store, it) }.firstOrNull { it.isDirectory }?.let {
                out += Place("whatsappb", "WhatsApp Business", it)
            }
        // Camera and Screenshots hold photos, so a PDF chooser leaves them out.
        if (kind != PickKind.PDFS || folderMode) {
            File(store, "DCIM/Camera").takeIf { it.isDirectory }?.let {
                out += Place("camera", "Camera", it)
            }
            listOf("Pictures/Screenshots", "DCIM/Screenshots")
                .map { File(store, it) }.firstOrNull { it.isDirectory }?.let {
                    out += Place("screenshots", "Screenshots", it)
                }
        }
        out += Place("pictures", "Pictures",
            File(store, Environment.DIRECTORY_PICTURES))
        out += Place("documents", "Documents",
            File(store, Environment.DIRECTORY_DOCUMENTS))
        // The storage root; going up stops here, so this place reaches every folder.
        out += Place("phone", "All folders", store)
        return out
    }

    private fun checkChip() {
        for (i in 0 until b.places.childCount) {
            val chip = b.places.getChildAt(i) as Chip
            if (chip.tag == place?.key) {
                chip.isChecked = true
                // bring the current place into view
                b.placesScroll.post { b.placesScroll.smoothScrollTo(maxOf(0, chip.left - (24 * dp).toInt()), 0) }
            }
        }
    }

    // ---- listing ------------------------------------------------------------

    // true = PDF, false = image, null = not wanted for this kind of pick
    private fun wants(name: String): Boolean? {
        // Only the text after the last dot counts, lowercased, so "IMG_1.JPG" is an image and
        // "scan.final.pdf" is a PDF. For BOTH, "notes.txt" returns null and is skipped.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        val img = ext in setOf("jpg", "jpeg", "png", "", "heic", "heif", "gif", "bmp")
        val pdf = ext == "pdf"
        return when (kind) {
            PickKind.IMAGES -> if (img) false else null
            PickKind.PDFS -> if (pdf) true else null
            PickKind.BOTH -> if (pdf) true else if (img) false else null
        }
    }

    private fun load() {
        // The token and folder are captured now, so the result is checked against them and not
        // against fields that later taps may change.
        val token = ++loadToken
        val here = dir
        b.loading.visibility = View.VISIBLE
        b.emptyText.visibility = View.GONE
        updateBars()
        // Remember where this kind of pick was left.
        prefs.edit()
            .putString("place_${kind}_$folderMode", place?.key)
            .putString("dir_${kind}_$folderMode", here?.path)
            .apply()
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) {
                // Both listings touch the disk or the media provider, so they run off the main
                // thread.
                if (here == null) recent() else listDir(here)
            }
            if (token != loadToken) return@launch   // a newer load has started
            entries = list
            // The whole list is replaced, so a full refresh is used rather than item updates.
            adapter.notifyDataSetChanged()
            b.grid.scrollToPosition(0)
            b.loading.visibility = View.GONE
            // The empty message is set on every load, but it is visible only when the list is
            // empty.
            b.emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            b.emptyText.text = when {
                folderMode -> "No folders here.\nTap \u201cSave here\u201d to use this folder, or make a new one."
                kind == PickKind.PDFS -> "No PDFs here.\nTry another place at the top."
                kind == PickKind.IMAGES -> "No photos here.\nTry another place at the top."
                else -> "No photos or PDFs here.\nTry another place at the top."
            }
            // Run again because the select-all label and enabled state depend on the new entries.
            updateBars()
        }
    }

    private fun listDir(d: File): List<Entry> {
        // listFiles() gives null for a folder that cannot be read; that becomes an empty list.
        // Names starting with a dot are hidden.
        val children = d.listFiles()?.filterNot { it.name.startsWith(".") }.orEmpty()
        val store = Environment.getExternalStorageDirectory()
        // Android/ at the top of storage is left out.
        val folders = children.filter { it.isDirectory && !(d == store && it.name == "Android") }
            .sortedBy { it.name.lowercase(Locale.getDefault()) }
            .map { Entry.Folder(it) }
        // In folder mode files are never shown, only folders to walk into.
        if (folderMode) return folders
        val files = children.filter { it.isFile }
            .mapNotNull { f -> wants(f.name)?.let { Entry.Item(f, it, f.lastModified()) } }
        val sorted = if (byName) files.sortedBy { it.file.name.lowercase(Locale.getDefault()) }
            else files.sortedByDescending { it.modified }
        // Folders come first, so the full-width rows sit above the photo tiles.
        return folders + sorted
    }

    // Recent = files the media library knows about from anywhere on the
    // phone, newest first, at most 400.
    private fun recent(): List<Entry> {
        // The media library filters by MIME type, and each row is then checked again by extension
        // through wants(). A file must pass both checks.
        val where = when (kind) {
            PickKind.IMAGES -> "mime_type LIKE 'image/%'"
            PickKind.PDFS -> "mime_type = 'application/pdf'"
            PickKind.BOTH -> "(mime_type LIKE 'image/%' OR mime_type = 'application/pdf')"
        }
        val args = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where)
            putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                arrayOf(MediaStore.Files.FileColumns.DATE_MODIFIED))
            putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
            // The Bundle query form sorts and limits inside the provider, so at most 400 rows come
            // back, newest first.
            putInt(ContentResolver.QUERY_ARG_LIMIT, 400)
        }
        val out = mutableListOf<Entry>()
        // Any failure in the query or the cursor loop is swallowed; the rows read before it are
        // kept, so the view may show fewer items or be empty.
        runCatching {
            contentResolver.query(MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED),
                args, null)?.use { c ->
                while (c.moveToNext()) {
                    // Column 0 is the file path; rows without one are skipped.
                    val f = File(c.getString(0) ?: continue)
                    val pdf = wants(f.name) ?: continue
                    // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to match
                    // File.lastModified(). Rows for files that no longer exist on disk are
                    // dropped.
                    if (f.exists()) out += Entry.Item(f, pdf, c.getLong(1) * 1000)
                }
            }
        }
        return out
    }

    // ---- navigation ---------------------------------------------------------

    private fun goUp(): Boolean {
        // Returns false, without reloading, in the recent view, for a place with no folder, or at
        // the place's top, so going up never leaves the current place.
        val d = dir ?: return false
        val top = place?.dir ?: return false
        if (d.path == top.path) return false
        dir = d.parentFile
        load()
        return true
    }

    private fun open(folder: File) {
        dir = folder
        load()
    }

    private fun label(f: File): String {
        val r = place?.dir
        // The path text is built from the place label followed by the part of f's path below the
        // place's folder, or f's own name when f lies outside it.
        val rel = if (r != null && f.path.startsWith(r.path))
            f.path.removePrefix(r.path).trim(*charArrayOf()) else f.name
        return (listOf(place?.label.orEmpty()) + rel.split(*charArrayOf()).filter { it.isNotEmpty() }).joinToString("")
    }

    private fun updateBars() {
        val d = dir
        val top = place?.dir
        // The up button shows only below the place's top, matching the conditions in goUp().
        b.upBtn.visibility = if (d != null && top != null && d.path != top.path) View.VISIBLE else View.GONE
        b.pathText.text = if (d == null) "Newest first, from anywhere on the phone" else label(d)
        // the recent view is always newest first
        b.sortBtn.visibility = if (folderMode || d == null) View.GONE else View.VISIBLE
        b.sortBtn.text = if (byName) "Sort: A\u2013Z" else "Sort: Newest"
        if (folderMode) {
            b.secondBtn.text = "New folder"
            b.secondBtn.setIconResource(R.drawable.ic_folder)
            b.doneBtn.text = "Save here"
            // Save here works only for a folder the app can write to, so a read-only folder cannot
            // be returned.
            b.doneBtn.isEnabled = d != null && d.canWrite()
        } else {
            b.secondBtn.visibility = if (multiple) View.VISIBLE else View.GONE
            val items = entries.filterIsInstance<Entry.Item>()
            // The button reads "Clear all" only when every item in this listing is chosen.
            // Example: 5 items with 4 chosen still reads "Select all".
            b.secondBtn.text = if (items.isNotEmpty() && items.all { selected.contains(it.file.path) })
                "Clear all" else "Select all"
            b.secondBtn.isEnabled = items.isNotEmpty()
            b.doneBtn.visibility = if (multiple) View.VISIBLE else View.GONE
            b.doneBtn.text = if (selected.isEmpty()) "Add"
                else "Add ${selected.size}"
            b.doneBtn.isEnabled = selected.isNotEmpty()
            b.bar.toolbar.subtitle = if (selected.isEmpty()) "Tap to choose" else "${selected.size} chosen"
        }
    }

    private fun selectAllToggle() {
        val all = entries.filterIsInstance<Entry.Item>().map { it.file.path }
        // Only this listing's items are added or removed; choices made in other folders stay.
        if (all.isNotEmpty() && all.any { it !in selected }) selected.addAll(all) else selected.removeAll(all.toSet())
        adapter.notifyDataSetChanged()
        updateBars()
    }

    private fun toggle(item: Entry.Item) {
        // In single-choice mode a tap replaces any restored choice and finishes at once.
        if (!multiple) {          // single choice returns at once
            selected.clear()
            selected.add(item.file.path)
            finishWithResult()
            return
        }
        // remove() returns false when the path was not chosen, so one call handles both
        // directions.
        if (!selected.remove(item.file.path)) selected.add(item.file.path)
        // indexOf compares by value, and `entries` holds the item that was bound, so the right
        // tile is redrawn.
        adapter.notifyItemChanged(entries.indexOf(item))
        updateBars()
    }

    private fun newFolder() {
        // Only possible while a folder is shown, since the recent view has nothing to create in.
        val d = dir ?: return
        val edit = EditText(this).apply {
            hint = "Folder name"
            textSize = 19f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSingleLine()
        }
        val wrap = FrameLayout(this).apply {
            val p = (24 * dp).toInt()
            setPadding(p, (8 * dp).toInt(), p, 0)
            addView(edit)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("New folder in " + d.name)
            .setView(wrap)
            .setPositiveButton("Make folder") { _, _ ->
                val name = edit.text.toString().trim().replace(Regex(""), "")
                if (name.isEmpty()) return@setPositiveButton
                val target = File(d, name)
                // mkdirs() may also create missing parents. A name that already exists as a folder
                // just opens it, and a successful creation opens the new folder.
                if (target.isDirectory || target.mkdirs()) open(target)
                else toast(this, "Could not make that folder here")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun finishWithResult() {
        val out = Intent()
        if (folderMode) {
            // Nothing is returned, and the screen stays open, when no folder is shown.
            val p = dir?.path ?: return
            out.putExtra("folder", p)
        } else {
            // Paths come in tap order and may come from several folders or from the recent view.
            out.putStringArrayListExtra("paths", ArrayList(selected))
        }
        setResult(Activity.RESULT_OK, out)
        finish()
    }

    // ---- grid ---------------------------------------------------------------

    inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = entries.size
        /**
         * The view type follows the entry class: 0 for a folder row, 1 for a file tile.
         * onCreateViewHolder and onBindViewHolder rely on this mapping.
         */
        override fun getItemViewType(position: Int): Int =
            when (entries[position]) { is Entry.Folder -> 0; is Entry.Item -> 1 }

        inner class FolderVH(val root: LinearLayout, val name: TextView) : RecyclerView.ViewHolder(root)
        inner class FileVH(
            val root: LinearLayout, val img: ImageView, val check: TextView,
            val badge: TextView, val name: TextView,
        ) : RecyclerView.ViewHolder(root)

        /**
         * Views are built in code. Folder rows are a fixed-height line, and file tiles stack a
         * square thumbnail frame over a two-line name.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val ctx = parent.context
            val d = ctx.dp
            if (viewType == 0) {
                val name = TextView(ctx).apply { textSize = 18f; setTextColor(ContextCompat.getColor(ctx, R.color.text_primary)); maxLines = 2 }
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = (64 * d).toInt()
                    setPadding((14 * d).toInt(), (6 * d).toInt(), (14 * d).toInt(), (6 * d).toInt())
                    setBackgroundResource(R.drawable.tile_bg)
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                        .apply { setMargins((4 * d).toInt(), (3 * d).toInt(), (4 * d).toInt(), (3 * d).toInt()) }
                    addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_folder); setColorFilter(0xFFF2A72E.toInt()) }, LinearLayout.LayoutParams((40*d).toInt(), (40*d).toInt()))
                    addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = (16 * d).toInt() })
                    addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_chevron); setColorFilter(ContextCompat.getColor(ctx, R.color.text_secondary)) }, LinearLayout.LayoutParams((28*d).toInt(), (28*d).toInt()))
                }
                return FolderVH(row, name)
            } else {
                val img = ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(0xFFE3E7EC.toInt())
                }
                val name = TextView(ctx).apply {
                    textSize = 13f; maxLines = 2; gravity = Gravity.CENTER_HORIZONTAL
                    setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                    setPadding((2*d).toInt(), (4*d).toInt(), (2*d).toInt(), 0)
                }
                // PDFs get a small coloured tab.
                val badge = TextView(ctx).apply {
                    text = "PDF"; textSize = 12f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
                    setPadding((6*d).toInt(), (1*d).toInt(), (6*d).toInt(), (1*d).toInt())
                    background = GradientDrawable().apply { setColor(0xFFD93025.toInt()); cornerRadius = 4 * d }
                }
                val check = TextView(ctx).apply {
                    gravity = Gravity.CENTER; textSize = 18f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
                }
                // Square frame holding the thumbnail, the PDF tab and the check mark.
                val square = SquareFrame(ctx).apply {
                    addView(img, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START)
                        .apply { setMargins((5*d).toInt(), 0, 0, (5*d).toInt()) })
                    addView(check, FrameLayout.LayoutParams((34*d).toInt(), (34*d).toInt(), Gravity.TOP or Gravity.END).apply { setMargins(0, (5*d).toInt(), (5*d).toInt(), 0) })
                }
                val cell = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding((4*d).toInt(), (4*d).toInt(), (4*d).toInt(), (6*d).toInt())
                    setBackgroundResource(R.drawable.tile_bg)
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                        .apply { setMargins((3*d).toInt(), (3*d).toInt(), (3*d).toInt(), (3*d).toInt()) }
                    addView(square, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(name)
                }
                return FileVH(cell, img, check, badge, name)
            }
        }

        /**
         * Holders are reused, so every field and click listener is set again on each bind and
         * nothing from the previous entry carries over.
         */
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            when (val e = entries[position]) {
                is Entry.Folder -> (h as FolderVH).apply {
                    name.text = e.file.name
                    root.setOnClickListener { open(e.file) }
                }
                is Entry.Item -> (h as FileVH).apply {
                    val sel = selected.contains(e.file.path)
                    name.text = e.file.name
                    badge.visibility = if (e.pdf) View.VISIBLE else View.GONE
                    root.isSelected = sel
                    check.visibility = if (multiple) View.VISIBLE else View.GONE
                    check.text = ""
                    check.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // A chosen tile gets the primary colour in its ring; an unchosen one gets
                        // a translucent dark fill.
                        setColor(if (sel) ContextCompat.getColor(check.context, R.color.primary) else 0x66000000)
                        setStroke((2 * check.context.dp).toInt(), Color.WHITE)
                    }
                    root.contentDescription = (if (sel) "Chosen: " else "") + e.file.name
                    // PDF pages are fitted whole, while photos are cropped to fill the square.
                    img.scaleType = if (e.pdf) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                    // The tag records which file this view now shows; a thumbnail that arrives
                    // after the view was reused for another file fails the tag check and is
                    // ignored.
                    img.tag = e.file.path
                    // Cached thumbnails show at once; the rest arrive through the callback.
                    val cached = Thumbnails.get(e.file.path)
                    // Setting a null bitmap clears the picture left from the holder's previous
                    // file until the new one arrives.
                    img.setImageBitmap(cached)
                    if (cached == null) Thumbnails.load(applicationContext, e.file, e.pdf) { bmp ->
                        if (img.tag == e.file.path) img.setImageBitmap(bmp)
                    }
                    root.setOnClickListener { toggle(e) }
                }
            }
        }
    }

    // Keeps the thumbnail frame as tall as it is wide.
    private class SquareFrame(ctx: Context) : FrameLayout(ctx) {
        /**
         * Passing the width spec as the height spec makes the frame as tall as the column is wide.
         */
        override fun onMeasure(w: Int, h: Int) { super.onMeasure(w, w) }
    }
}
