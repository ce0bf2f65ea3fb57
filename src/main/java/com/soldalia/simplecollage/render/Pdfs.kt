package com.soldalia.simplecollage.render

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.soldalia.simplecollage.model.Photo
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** PDF handling. The OS only renders PDFs (PdfRenderer); naming and the save-back folder
 *  logic live here. Rendering is bounded by a size and pixel cap so a huge scan can't
 *  exhaust memory. */
object Pdfs {

    private const val MAX_SIDE = 7000             // longest page dimension (px)
    private const val MAX_PIXELS = 36_000_000     // total pixel cap per page

    /** Document name (with .pdf), e.g. "january.pdf". */
    fun displayName(ctx: Context, uri: Uri): String {
        val name = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        // Used when the provider has no display name or the query fails.
        return name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf"
    }

    /** Number of pages, or null if the document can't be opened (e.g. password-protected). */
    fun pageCount(ctx: Context, uri: Uri): Int? = runCatching {
        // The !! throws inside runCatching, so a provider returning no descriptor yields null.
        ctx.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
            PdfRenderer(pfd).use { it.pageCount }
        }
    }.getOrNull()

    /** Rasterise one page (0-based) at [dpi], scaled down if it would exceed the size/pixel caps. */
    fun render(pdf: PdfRenderer, index: Int, dpi: Int): Bitmap {
        pdf.openPage(index).use { page ->
            val base = dpi / 72f
            var w = page.width * base
            var h = page.height * base
            val byDim = MAX_SIDE / max(w, h)
            val byArea = sqrt(MAX_PIXELS / (w * h))
            // Never upscales past the requested dpi. For example, a 2000×2000 pt page at 300 dpi
            // gives 8333 px per side, byDim 0.84 and byArea 0.72, so zoom is 0.72 and the bitmap
            // is 6000×6000, exactly 36M pixels.
            val zoom = minOf(1f, byDim, byArea)
            // The matrix maps PDF points straight to bitmap pixels, so it has to carry both the
            // dpi factor and the cap zoom.
            val scale = base * zoom
            w = w * zoom; h = h * zoom
            // Clamped to at least 1 px, since createBitmap rejects a zero width or height from a
            // degenerate page.
            val bmp = Bitmap.createBitmap(max(1, w.roundToInt()), max(1, h.roundToInt()), Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.WHITE)   // PDFs have transparent areas; JPEG has no alpha
            val mtx = Matrix().apply { setScale(scale, scale) }
            page.render(bmp, null, mtx, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            return bmp
        }
    }

    /** Encode a rendered page to JPEG at high quality, stamping [dpi] so real-world size survives. */
    fun jpeg(bmp: Bitmap, dpi: Int): ByteArray {
        val out = ByteArrayOutputStream(1 shl 20)
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)
        val bytes = out.toByteArray()
        Jpeg.setDpi(bytes, dpi)
        return bytes
    }

    // ---- Import: rasterise a PDF to image pages the layout then works with -------------------

    private fun pagesDir(ctx: Context) = File(ctx.filesDir, "pdfpages").apply { mkdirs() }

    /** Render all of [uri] to 150-dpi JPEGs in app storage, returned as [Photo]s.
     *  [onPage] reports progress (0-based done, total). Null if the PDF can't be opened/rendered. */
    fun toPhotos(ctx: Context, uri: Uri, onPage: (done: Int, total: Int) -> Unit): List<Photo>? {
        val docName = displayName(ctx, uri).substringBeforeLast('.')
        // The random prefix keeps page files from separate imports from overwriting each other in
        // the shared folder.
        val prefix = UUID.randomUUID().toString().take(8)
        return runCatching {
            ctx.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                PdfRenderer(pfd).use { pdf ->
                    val total = pdf.pageCount
                    (0 until total).map { i ->
                        onPage(i, total)
                        val bmp = render(pdf, i, dpi = 150)
                        val file = File(pagesDir(ctx), "${prefix}_${i + 1}.jpg")
                        // The dpi passed here must match the render dpi, or the stamped size won't
                        // equal the page's real size.
                        file.writeBytes(jpeg(bmp, 150))
                        // Aspect is read before recycle, because the bitmap can't be used
                        // afterwards.
                        val asp = bmp.width.toFloat() / bmp.height
                        // Recycling each page keeps only one page bitmap alive at a time.
                        bmp.recycle()
                        Photo(Uri.fromFile(file), if (total == 1) docName else "$docName p${i + 1}", 0, asp)
                    }
                }
            }
        }.getOrNull()
    }

    /** Delete staged page files no longer referenced by any photo; files still used by a
     *  retained photo are kept. */
    fun cleanUp(ctx: Context, inUse: Collection<Uri>) {
        // Only file-scheme URIs can name staged pages, so content URIs are ignored. Every other
        // file in the folder is deleted.
        val keep = inUse.filter { it.scheme == "file" }.mapNotNull { it.path }.toSet()
        pagesDir(ctx).listFiles()?.forEach { f ->
            if (f.absolutePath !in keep) f.delete()
        }
    }

    // ---- Save-back: put the images next to the source PDF --------------------------------

    /** The folder containing the source PDF, or null if it can't be located. Handles `file://`,
     *  downloads, and tries to recover an app-accessible path from SAF/MediaStore document URIs.
     *  Best-effort: a URI that can't be mapped to an existing path returns null. */
    fun folderOf(ctx: Context, uri: Uri): File? {
        val path = runCatching { pathOf(ctx, uri) }.getOrNull() ?: return null
        // A mapped path may be stale or unreadable, so only an existing file yields a folder.
        val pdf = File(path).takeIf { it.exists() } ?: return null
        return pdf.parentFile
    }

    private fun pathOf(ctx: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        if (DocumentsContract.isDocumentUri(ctx, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            when (uri.authority) {
                "com.android.externalstorage.documents" -> {
                    // Splits at the first colon only, so colons inside the relative path survive,
                    // e.g. "primary:Docs/a.pdf".
                    val parts = docId.split(":", limit = 2)
                    val vol = parts[0]; val rel = parts.getOrElse(1) { "" }
                    val root = if (vol.equals("primary", true))
                        Environment.getExternalStorageDirectory().path else "/storage/$vol"
                    return "$root/$rel"
                }
                "com.android.providers.downloads.documents" -> {
                    // A "raw:" id already holds the full file path.
                    if (docId.startsWith("raw:")) return docId.removePrefix("raw:")
                    val id = docId.substringAfter(':').toLongOrNull()
                    if (id != null) {
                        // "msf:" ids are MediaStore file ids. Other numeric ids fall through to
                        // the Downloads-by-name lookup.
                        if (docId.startsWith("msf:")) {
                            val media = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
                            dataColumn(ctx, media)?.let { return it }
                        }
                        downloadsPath(ctx, uri)?.let { return it }
                    }
                }
                "com.android.providers.media.documents" -> {
                    val id = docId.substringAfter(':').toLongOrNull()
                    if (id != null) {
                        val media = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
                        dataColumn(ctx, media)?.let { return it }
                    }
                }
            }
        }
        // Reached for unmatched authorities and for lookups that failed above.
        return dataColumn(ctx, uri)
    }

    /** Resolve a downloads content URI to Downloads/<name> on disk, if present. */
    private fun downloadsPath(ctx: Context, uri: Uri): String? {
        val name = displayName(ctx, uri)
        val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
        return if (f.exists()) f.path else null
    }

    /** Query MediaStore `_data`, the file path behind a content URI (null if not file-backed). */
    private fun dataColumn(ctx: Context, uri: Uri): String? = runCatching {
        ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()?.takeIf { it.isNotBlank() }

    /** Fallback destination when the source folder can't be resolved. */
    fun fallbackFolder(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PDF Images")

    /** A non-colliding `<dir>/<base>.jpg` — appends " (2)", " (3)", … if the name is taken. */
    fun freeFile(dir: File, base: String): File {
        var f = File(dir, "$base.jpg"); var n = 2
        // For example, "scan.jpg", then "scan (2).jpg", then "scan (3).jpg".
        while (f.exists()) { f = File(dir, "$base ($n).jpg"); n++ }
        return f
    }

    /** Ask MediaScanner to index freshly-written JPEGs so they show in Gallery / Files. */
    fun scan(ctx: Context, files: List<File>) {
        if (files.isEmpty()) return
        MediaScannerConnection.scanFile(
            ctx, files.map { it.path }.toTypedArray(), Array(files.size) { "image/jpeg" }, null
        )
    }
}
