/*
 * Checks PDF export. The save button prints the shown message through the WebView into
 * Download/eml2pdf as an EML_… .pdf file, shows a toast and starts a chooser that opens it through
 * FileProvider. A failed write shows an error toast, logs the reason and closes the file
 * descriptor it was given.
 */
package it.agap.emlviewer

import android.content.Intent
import android.os.Environment
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The view exported to PDF through the WebView's print adapter. */
@RunWith(HostRunner::class)
class PdfExportTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun reset() = resetAppState()

    @Test
    fun saveButtonWritesPdfOfTheMessageAndOpensIt() {
        // Distinct words in subject and body let the check find both in the PDF, showing the
        // header and the body were printed.
        val eml = emlFile("pdf.eml", textPart("<p>Quarterly numbers</p>", "html"), subject = "Budget 2027")
        val scenario = launchApp(viewIntent(eml))
        compose.waitFor { currentHtmlFileUri != null }
        compose.onNodeWithContentDescription(str(R.string.btn_save)).performClick()
        val activity = shadowOf(scenario.activity())
        compose.waitFor { activity.peekNextStartedActivity() != null }
        assertEquals(str(R.string.msg_pdf_saved), ShadowToast.getTextOfLatestToast())
        // resetAppState places this public folder inside external storage, where FileProvider's
        // pdf path can reach it.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eml2pdf")
        // single fails on no match or more than one, so a fresh start must leave exactly one
        // exported file.
        val pdf = folder.listFiles()!!.single { it.name.startsWith("EML_") && it.name.endsWith(".pdf") }
        // ISO-8859-1 maps each byte to one character, so the binary file reads as text without
        // decoding errors and the words can be searched.
        val text = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        assertTrue(text.contains("Budget 2027") && text.contains("Quarterly numbers"))
        @Suppress("DEPRECATION") val view = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        assertEquals("content://eml.io.fileprovider/pdf/${pdf.name}", view.data.toString())
    }

    @Test
    fun failedWriteShowsErrorAndClosesDescriptor() {
        val scenario = launchApp()
        val file = File(appContext.cacheDir, "failed.pdf")
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        // Drives the callback directly on a descriptor opened over a cache file, with no print job
        // behind it.
        ExportPdfWriteCallback(pfd, file, scenario.activity()).onWriteFailed("disk full")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.msg_pdf_error) }
        // The descriptor must be invalid afterwards, so the callback closes it on failure too.
        assertFalse(pfd.fileDescriptor.valid())
        assertTrue("exportToPdf: errore scrittura PDF – disk full" in appLogs)
    }
}
