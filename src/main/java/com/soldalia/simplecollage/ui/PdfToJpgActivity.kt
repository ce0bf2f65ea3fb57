/*
 * Converts the pages of chosen PDF files into JPG images and shows the picked files, the save
 * option and the results on one screen. Picked URIs pass through add, which reads each file's name
 * and page count off the main thread, and showList then rebuilds every view from the pdfs list and
 * the prefs values. The prefs keys saveDir and chosen are shared by the folder picker, the toggle
 * group and convert, which together decide where pictures land. convert renders the openable PDFs
 * one by one in a background coroutine, adds up results in an Outcome and ends in a summary
 * dialog.
 */
package com.soldalia.simplecollage.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.soldalia.simplecollage.R
import com.soldalia.simplecollage.databinding.ActivityPdfBinding
import com.soldalia.simplecollage.render.MediaOut
import com.soldalia.simplecollage.render.Pdfs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PDF to JPG. Converts each page of each PDF into a JPG image, saved next to
 * the PDF or into a folder you choose.
 */
class PdfToJpgActivity : AppCompatActivity() {

    private lateinit var b: ActivityPdfBinding

    /** Remembers where pictures go and whether "my own folder" is the active choice. */
    private val prefs by lazy { getSharedPreferences("pdf2jpg", MODE_PRIVATE) }

    /**
     * Set only while showList checks a toggle button itself, so the listener ignores that
     * programmatic check instead of writing prefs or opening the folder picker again.
     */
    private var syncing = false

    private fun chosenDir(): File? = prefs.getString("saveDir", null)?.let { File(it) }
    /**
     * True only when the stored flag is on and a folder path is also stored; a flag without a path
     * counts as not chosen.
     */
    private fun useChosen() = prefs.getBoolean("chosen", false) && chosenDir() != null

    private fun chooseFolder() {
        // Opens the app's picker in folder mode; the answer arrives in the pickFolder callback
        // below.
        pickFolder.launch(PickRequest(PickKind.PDFS, folderMode = true, title = "Where to save the pictures"))
    }

    /** The PDFs on screen, in the order given. */
    private class Pdf(val uri: Uri, val name: String, val pages: Int?)
    /**
     * Only add appends and only the remove icon, showDone's OK button and nothing else take items
     * away; every change is followed by showList.
     */
    private val pdfs = mutableListOf<Pdf>()
    private val busy by lazy { Busy(this) }

    /** Android's built-in picker. */
    private val pickSystem = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()) { add(it) }

    /** The app's own file picker; it can hand over to the system picker instead. */
    private val pick = registerForActivityResult(PickFiles()) { r ->
        if (r == null) return@registerForActivityResult
        // The system picker's result also goes through add, so both pickers share duplicate
        // skipping and page counting.
        if (r.useSystemPicker) pickSystem.launch(arrayOf("application/pdf"))
        else add(r.uris)
    }

    /** Browse to the folder where converted images should be saved. */
    private val pickFolder = registerForActivityResult(PickFiles()) { r ->
        val folder = r?.folder
        if (folder != null) {
            // A picked folder is stored and made active at once.
            prefs.edit().putString("saveDir", folder.path).putBoolean("chosen", true).apply()
        } else if (chosenDir() == null) {
            // They backed out of choosing a folder and have none yet — don't
            // switch to "My own folder", because there is nowhere to write to.
            prefs.edit().putBoolean("chosen", false).apply()
        }
        // showList re-checks the toggle from prefs, so after a cancelled first pick the toggle
        // falls back to next-to-PDF.
        showList()
    }

    /**
     * The same value goes to both Pdfs.render and Pdfs.jpeg for every page.
     */
    private val dpi = 300

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        enableEdgeToEdge()
        b = ActivityPdfBinding.inflate(layoutInflater)
        setContentView(b.root)
        setUpInsets(this, b.root, b.bar.root, listOf(b.scroll), listOf(b.scroll))

        b.bar.toolbar.title = "PDF to JPG"
        b.bar.toolbar.setNavigationIcon(R.drawable.ic_back)
        b.bar.toolbar.navigationIcon?.setTint(Color.WHITE)
        b.bar.toolbar.setNavigationContentDescription("Back")
        b.bar.toolbar.setNavigationOnClickListener { finish() }

        b.permBtn.setOnClickListener { askForFileAccess() }
        b.pickBtn.setOnClickListener {
            pick.launch(PickRequest(PickKind.PDFS, title = "Choose PDFs"))
        }
        // Only the newly checked button matters; the uncheck event of the other button and checks
        // made inside showList are ignored.
        b.saveGroup.addOnButtonCheckedListener { _, id, on ->
            if (!on || syncing) return@addOnButtonCheckedListener
            if (id == R.id.btnChosen) {
                // Choosing my own folder with no folder stored opens the picker first; the flag is
                // set only once pickFolder gets a folder.
                if (chosenDir() == null) chooseFolder()
                else prefs.edit().putBoolean("chosen", true).apply()
            } else {
                prefs.edit().putBoolean("chosen", false).apply()
            }
            showList()
        }
        b.changeFolderBtn.setOnClickListener { chooseFolder() }
        b.folderRow.setOnClickListener { chooseFolder() }
        b.convertBtn.setOnClickListener { convert() }
        showList()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume because the user can come back from the Settings screen opened
        // by askForFileAccess with access changed.
        b.permCard.isVisible = !Environment.isExternalStorageManager()
    }

    /** We need "All files access" to write next to the source PDF. Without it,
     * pictures go to one album instead. */
    private fun askForFileAccess() {
        // Tries the settings page for this app first, then the general all-files list, and finally
        // falls back to a toast if neither screen can be started.
        val one = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:$packageName"))
        try { startActivity(one) } catch (_: Throwable) {
            try { startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) }
            catch (_: Throwable) { toast(this, "Please allow \"All files access\" for this app in Settings") }
        }
    }

    /** Permission to read a PDF is no guarantee it opens; count its pages here so
     * the screen can say up front which ones won't convert, and so the button
     * reads the real total. */
    private fun add(uris: List<Uri>) {
        if (uris.isEmpty()) return
        lifecycleScope.launch {
            busy.show("Reading PDFs…")
            val added = withContext(Dispatchers.IO) {
                // URIs already in the list are skipped. A file that won't open keeps a null page
                // count and is still listed, with a warning.
                uris.filterNot { u -> pdfs.any { it.uri == u } }
                    .map { Pdf(it, Pdfs.displayName(this@PdfToJpgActivity, it), Pdfs.pageCount(this@PdfToJpgActivity, it)) }
            }
            busy.hide()
            // Appended back on the main thread after withContext returns, then the views are
            // rebuilt.
            pdfs += added
            showList()
        }
    }

    private fun showList() {
        val has = pdfs.isNotEmpty()
        b.listTitle.isVisible = has; b.fileList.isVisible = has
        b.saveTitle.isVisible = has; b.saveGroup.isVisible = has
        syncing = true
        // The toggle always follows the stored flag, not the last button tapped.
        b.saveGroup.check(if (prefs.getBoolean("chosen", false)) R.id.btnChosen else R.id.btnNextTo)
        syncing = false
        b.folderRow.isVisible = has && prefs.getBoolean("chosen", false)
        val chosen = chosenDir()
        b.folderText.text = chosen?.let { shortPath(it) } ?: "No folder chosen yet"
        b.convertBtn.isVisible = has
        b.pickBtn.text = if (has) "Add more PDFs" else "Select PDFs"

        // Unopenable PDFs count as zero pages. Example: PDFs of 3 pages and null pages give
        // "Selected: 2 PDFs · 3 pages" and an enabled "Convert to 3 JPGs"; only null pages give 0
        // and a disabled button.
        val pages = pdfs.sumOf { it.pages ?: 0 }
        b.listTitle.text = "Selected: ${pdfs.size} PDF${if (pdfs.size == 1) "" else "s"} · $pages page${if (pages == 1) "" else "s"}"
        b.convertBtn.text = if (pages == 1) "Convert to 1 JPG" else "Convert to $pages JPGs"
        b.convertBtn.isEnabled = pages > 0

        // Every call rebuilds all rows from scratch, so each row's remove listener holds its own
        // Pdf.
        b.fileList.removeAllViews()
        val d = dp
        for (p in pdfs) {
            b.fileList.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = (64 * d).toInt()
                setBackgroundResource(R.drawable.tile_bg)
                setPadding((12 * d).toInt(), (6 * d).toInt(), (4 * d).toInt(), (6 * d).toInt())
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_pdf); setColorFilter(0xFFD93025.toInt())
                }, LinearLayout.LayoutParams((32 * d).toInt(), (32 * d).toInt()))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; setPadding((14 * d).toInt(), 0, 0, 0)
                    addView(TextView(context).apply {
                        text = p.name; textSize = 17f
                        maxLines = 2; setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                    })
                    addView(TextView(context).apply {
                        text = when (p.pages) {
                            null -> "⚠ Can't open (damaged or password-protected)"
                            1 -> "1 page"; else -> "${p.pages} pages"
                        }
                        textSize = 15f
                        setTextColor(if (p.pages == null) 0xFFC62828.toInt() else ContextCompat.getColor(context, R.color.text_secondary))
                    })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_close)
                    setColorFilter(ContextCompat.getColor(context, R.color.text_secondary))
                    setPadding((14 * d).toInt(), (14 * d).toInt(), (14 * d).toInt(), (14 * d).toInt())
                    contentDescription = "Remove ${p.name}"
                    setBackgroundResource(android.R.drawable.list_selector_background)
                    setOnClickListener { pdfs.remove(p); showList() }
                }, LinearLayout.LayoutParams((56 * d).toInt(), (56 * d).toInt()))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = (8 * d).toInt() })
        }
    }

    private fun convert() {
        // Skips PDFs whose pages could not be counted; with none left, nothing happens.
        val todo = pdfs.filter { it.pages != null }.takeIf { it.isNotEmpty() } ?: return
        // Ignores taps while a conversion or read is still showing progress.
        if (busy.active) return

        val canUseFiles = Environment.isExternalStorageManager()
        val outDir: File? = when {
            // The folder is created if missing; if it still can't be written, outDir becomes null
            // and the dialog below stops the run.
            useChosen() && canUseFiles -> chosenDir()!!.also { it.mkdirs() }.takeIf { it.canWrite() }
            else -> null
        }
        // Without file access outDir is null and the pictures go through MediaStore, as the done
        // dialog then says.
        if (useChosen() && canUseFiles && outDir == null) {
            // "My own folder" is selected but that folder can't be written to;
            // ask for another one rather than saving somewhere else.
            MaterialAlertDialogBuilder(this)
                .setTitle("Can't save in that folder")
                .setMessage("Please choose another folder for the pictures.")
                .setPositiveButton("Choose folder") { _, _ -> chooseFolder() }
                .setNegativeButton("Cancel", null).show()
            return
        }

        busy.show("Starting…")
        // One Outcome collects counts and folder names across all PDFs of this run.
        val outcome = Outcome()
        lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                todo.forEachIndexed { i, p ->
                    runCatching { convertOne(p, i, todo.size, outDir, canUseFiles, outcome) }
                        .onFailure { outcome.failed++ }
                }
            }
            busy.hide()
            showDone(outcome)
        }
    }

    private fun convertOne(p: Pdf, index: Int, count: Int, outDir: File?, canUseFiles: Boolean, o: Outcome) {
        // "report.pdf" gives "report"; a name like ".pdf" leaves a blank base and becomes "page".
        val base = p.name.substringBeforeLast('.').ifBlank { "page" }

        // The chosen folder if there is one; otherwise next to the PDF when that
        // folder is writable, else the fallback folder. Without file access the
        // pictures go through MediaStore instead.
        val landDir: File? = outDir
            ?: if (canUseFiles) Pdfs.folderOf(this, p.uri)?.takeIf { it.canWrite() }
                ?: Pdfs.fallbackFolder().also { it.mkdirs(); o.fallback = true }
            else null

        val kept = mutableListOf<File>()
        // Snapshot of the running total, so this PDF's folder is listed only if it added at least
        // one picture.
        val before = o.pictures
        try {
            // A null descriptor throws here; convert's runCatching counts that PDF as failed.
            contentResolver.openFileDescriptor(p.uri, "r")!!.use { fd ->
                PdfRenderer(fd).use { doc ->
                    val width = doc.pageCount.toString().length
                    for (i in 0 until doc.pageCount) {
                        // With three PDFs this reads "PDF 2 of 3", a new line, "Page 5 of 12…".
                        val which = if (count > 1) "PDF ${index + 1} of $count\nPage ${i + 1}" else "Page ${i + 1}"
                        busy.update("$which of ${doc.pageCount}…")
                        val bmp = Pdfs.render(doc, i, dpi)
                        val jpg = Pdfs.jpeg(bmp, dpi)
                        // Frees the bitmap once its JPG bytes exist, before the next page is
                        // rendered.
                        bmp.recycle()
                        // A one-page PDF gets a plain name; more pages get "_page" and a zero-padded number.
                        val name = if (doc.pageCount == 1) base else "${base}_page${(i + 1).toString().padStart(width, '0')}"

                        if (landDir != null) {
                            // Written files are kept so they can be scanned in finally.
                            Pdfs.freeFile(landDir, name).also { it.writeBytes(jpg); kept += it }
                        } else {
                            // Without a folder the page is written through a MediaStore entry made
                            // by MediaOut.create and then passed to MediaOut.publish.
                            val uri = MediaOut.create(this, "$name.jpg", "image/jpeg", true, "PDF Images")
                            contentResolver.openOutputStream(uri)!!.use { it.write(jpg) }
                            MediaOut.publish(this, uri)
                        }
                        // Counted after each page is saved, so a later failure still leaves
                        // earlier pages counted.
                        o.pictures++
                    }
                }
            }
        } finally {
            // Tell the Gallery about the files written directly, also when a later page failed.
            Pdfs.scan(this, kept)
            // Files written before a failure still get scanned and their folder listed before the
            // exception goes on to convert.
            if (o.pictures > before) o.folders += (if (landDir != null) shortPath(landDir) else "Pictures/PDF Images")
        }
    }

    private fun shortPath(f: File): String {
        val root = Environment.getExternalStorageDirectory().path
        // A path under external storage loses that root prefix and its slash, so root plus
        // "/Download" shows "Download"; the root itself shows "Phone storage", other paths stay as
        // they are.
        return f.path.removePrefix(root).trimStart('/').ifEmpty { "Phone storage" }
    }

    private fun showDone(o: Outcome) {
        val sb = StringBuilder()
        sb.append(if (o.pictures == 1) "1 picture saved." else "${o.pictures} pictures saved.")
        if (o.folders.isNotEmpty()) sb.append("\n\nFolder: ${o.folders.joinToString(", ")}")
        // Checked again here, so the note reflects access at the time the dialog opens.
        if (!Environment.isExternalStorageManager())
            sb.append("\n\n(File access is not switched on, so the pictures went to Pictures/PDF Images.)")
        else if (o.fallback)
            sb.append("\n\n(Some PDFs were in a folder this app can't write to, so their pictures went to Pictures/PDF Images.)")
        if (o.failed > 0) sb.append("\n\n⚠ ${o.failed} PDF(s) could not be converted.")
        sb.append("\n\nThe pictures also appear in your Gallery.")
        // The title and the list clearing both depend on pictures alone, so a run where every PDF
        // failed keeps the list for another try.
        MaterialAlertDialogBuilder(this)
            .setTitle(if (o.pictures > 0) "Done ✓" else "Nothing was converted")
            .setMessage(sb.toString())
            .setPositiveButton("OK") { _, _ ->
                // Clear the list only if something was saved.
                if (o.pictures > 0) { pdfs.clear(); showList() }
            }
            .show()
    }

    /**
     * folders is a LinkedHashSet, so a folder shared by several PDFs is named once, in the order
     * it was first used.
     */
    private class Outcome(
        var pictures: Int = 0,
        val folders: LinkedHashSet<String> = LinkedHashSet(),
        var failed: Int = 0,
        var fallback: Boolean = false,
    )

    /**
     * Hides the progress display before the activity goes away.
     */
    override fun onDestroy() { busy.hide(); super.onDestroy() }
}
