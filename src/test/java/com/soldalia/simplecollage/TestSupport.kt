package com.soldalia.simplecollage

import android.app.AppOpsManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import com.soldalia.simplecollage.stubs.Stubs
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Base of every test: Robolectric runner, NATIVE graphics, a temp phone storage with the stand-ins installed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var storage: File
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun installStubs() {
        storage = tmp.newFolder("phone")
        Stubs.install(storage)
    }

    /** Switches all-files access (Environment.isExternalStorageManager) on or off; it starts on. */
    fun allFilesAccess(on: Boolean) = shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName,
        if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
}

/** Idles the main looper (and sleeps briefly) until [cond] holds; fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("Condition not met within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Input files that tests make: images and PDFs. */
object TestFiles {
    /** A solid-colour JPEG (PNG if the name ends .png); with [top], its upper half has that colour. */
    fun image(file: File, w: Int, h: Int, color: Int, top: Int = color): File {
        file.parentFile?.mkdirs()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        Canvas(bmp).drawRect(0f, 0f, w.toFloat(), h / 2f, Paint().apply { this.color = top })
        val png = file.name.endsWith(".png", true)
        file.outputStream().use {
            bmp.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }
        bmp.recycle()
        return file
    }

    /** A PDF of [pages] pages of [wPt] x [hPt] points, each a filled coloured rectangle. */
    fun pdf(file: File, pages: Int, wPt: Float = 595f, hPt: Float = 842f): File =
        write(file) { doc ->
            repeat(pages) { i ->
                val page = PDPage(PDRectangle(wPt, hPt))
                doc.addPage(page)
                PDPageContentStream(doc, page).use { cs ->
                    cs.setNonStrokingColor(0.2f + 0.3f * (i % 3), 0.4f, 0.8f - 0.3f * (i % 3))
                    cs.addRect(wPt * 0.1f, hPt * 0.1f, wPt * 0.8f, hPt * 0.8f)
                    cs.fill()
                }
            }
        }

    /** A one-page PDF that needs a user password. */
    fun lockedPdf(file: File): File = write(file) { doc ->
        doc.addPage(PDPage(PDRectangle.A4))
        doc.protect(StandardProtectionPolicy("owner", "user", AccessPermission()).apply { encryptionKeyLength = 128 })
    }

    private fun write(file: File, fill: (PDDocument) -> Unit): File {
        file.parentFile?.mkdirs()
        PDDocument().use { doc -> fill(doc); doc.save(file) }
        return file
    }
}
