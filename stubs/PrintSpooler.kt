// Stands in for the phone's print service, which Robolectric lacks (PrintManager.print never
// calls the adapter): a shadow of PrintManager that runs the document adapter as a print spooler
// does and keeps what it writes in <cache>/printed/<job name>.pdf.
package com.soldalia.simplecollage.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {

    /** Layout, then write to the job's file (deleted if the write fails); no job is returned. */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val out = File(RuntimeEnvironment.getApplication().cacheDir, "printed/$printJobName.pdf")
        out.parentFile!!.mkdirs()
        val cancel = CancellationSignal()
        var laidOut = false
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), cancel,
            object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { laidOut = true }
            }, Bundle())
        if (laidOut) {
            val mode = ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
            ParcelFileDescriptor.open(out, mode).use { dest ->
                documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), dest, cancel,
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFailed(error: CharSequence?) { out.delete() }
                    })
            }
        }
        documentAdapter.onFinish()
        return null
    }
}
