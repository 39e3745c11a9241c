/*
 * Receives the outcome of a print-to-PDF write. Each callback first closes the output descriptor
 * and then logs the result. On success or failure, if the context is an Activity, a toast is
 * posted on the UI thread, and success also opens the saved file through openPdf.
 */
package it.agap.emlviewer

import android.app.Activity
import android.content.Context
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintCallbackHelper
import android.widget.Toast

import java.io.File

/**
 * Callback per la scrittura del PDF via PrintDocumentAdapter.
 * Alla fine apre il PDF in un visualizzatore PDF.
 */
class ExportPdfWriteCallback(
    private val pfd: ParcelFileDescriptor,
    private val pdfFile: File,
    private val context: Context
) : PrintCallbackHelper.WriteResultCallbackProxy() {

    override fun onWriteFinished(pages: Array<PageRange>?) {
        try {
            // Close errors are swallowed so that logging and user feedback still happen.
            pfd.close()
        } catch (_: Exception) {}
        addlog("exportToPdf: PDF salvato in ${pdfFile.absolutePath} (${pdfFile.length()} bytes)")
        // A context that is not an Activity gets no toast and no viewer; only the log line is
        // written.
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            Toast.makeText(context, context.getString(R.string.msg_pdf_saved), Toast.LENGTH_SHORT).show()
                openPdf(context,pdfFile)
        }
    }

    override fun onWriteFailed(error: CharSequence?) {
        try {
            pfd.close()
        } catch (_: Exception) {}
        addlog("exportToPdf: errore scrittura PDF – $error")
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            Toast.makeText(context, context.getString(R.string.msg_pdf_error), Toast.LENGTH_SHORT).show()
        }
    }
    override fun onWriteCancelled() {
        try {
            pfd.close()
        } catch (_: Exception) {}
        addlog("exportToPdf: scrittura PDF annullata")
    }
}
