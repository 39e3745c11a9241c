// STAND-IN for the WebView's renderer, which Robolectric does not have (there, WebView's
// createPrintDocumentAdapter gives null). It is a Robolectric shadow of android.webkit.WebView on
// top of Robolectric's own ShadowWebView, registered by the start command and the tests with
// @Config(shadows = [ShadowRendererWebView::class]); the app's code does not know it.
// Its print adapter writes a one-page PDF holding the text of the page that the WebView shows:
// the file of its last loaded file:// URL, or the HTML data it was given last.
package it.agap.emlviewer.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream
import java.net.URI

@Implements(WebView::class)
class ShadowRendererWebView : ShadowWebView() {

    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter {
        // Robolectric's getUrl() follows the last load, of a URL or of data.
        val url = getUrl()
        val html = if (url != null && url.startsWith("file:")) File(URI(url)).readText()
                   else lastLoadDataWithBaseURL?.data.orEmpty()
        return RendererPrintAdapter(documentName, pageText(html))
    }

    private class RendererPrintAdapter(val name: String, val lines: List<String>) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?
        ) {
            val info = PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build()
            callback.onLayoutFinished(info, true)
        }

        override fun onWrite(
            pages: Array<out PageRange>?, destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?, callback: WriteResultCallback
        ) {
            try {
                // Not closed here: the descriptor belongs to the caller.
                FileOutputStream(destination.fileDescriptor).apply { write(onePagePdf(lines)); flush() }
            } catch (e: Exception) {
                callback.onWriteFailed(e.message)
                return
            }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }

    companion object {
        /** The page's text without tags, in lines of at most 90 characters, as many as one A4 page holds. */
        fun pageText(html: String): List<String> =
            html.replace(Regex("(?is)<(style|script)[^>]*>.*?</\\1>"), " ")
                .replace(Regex("(?i)<br\\s*/?>|</p>|</div>|</li>|</h\\d>"), "\n")
                .replace(Regex("<[^>]*>"), " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .lines().map { it.trim().replace(Regex("\\s+"), " ") }.filter { it.isNotEmpty() }
                .flatMap { it.chunked(90) }.take(64)

        /** A PDF 1.4 file with one A4 page that shows the lines in Helvetica. */
        fun onePagePdf(lines: List<String>): ByteArray {
            val text = lines.joinToString("") { line ->
                val safe = line.map { if (it.code in 32..255) it else '?' }.joinToString("")
                "(" + safe.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '\n"
            }
            val content = "BT /F1 10 Tf 12 TL 40 810 Td\n${text}ET"
            val objects = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length ${content.length} >>\nstream\n$content\nendstream",
            )
            val pdf = StringBuilder("%PDF-1.4\n")
            val offsets = objects.mapIndexed { i, body ->
                pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") }
            }
            val xref = pdf.length
            pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
            pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return pdf.toString().toByteArray(Charsets.ISO_8859_1)
        }
    }
}
