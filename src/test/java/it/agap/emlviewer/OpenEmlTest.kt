/*
 * Opens a message end to end: through the open button's document picker, through a view intent at
 * launch, and through a new intent to a running activity. Each route ends with the preview written
 * to eml_previews/temp_preview.html in the cache and loaded in the WebView by file URL. A message
 * without text and a missing file must instead show an error page loaded as data, and the
 * failed-conversion case must leave currentHtmlFileUri null.
 */
package it.agap.emlviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import jakarta.mail.internet.MimeBodyPart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** An .eml opened from the app's picker or handed over by another app. */
@RunWith(HostRunner::class)
class OpenEmlTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun reset() = resetAppState()

    /**
     * One message covering most of the conversion: an html body with a cid image inside a related
     * multipart, two attachments of different sizes, and a subject whose characters must be
     * HTML-escaped.
     */
    private fun richMessage(): File {
        val html = textPart("<html><body><p>Hello <b>Bob</b></p><img src=\"cid:logo@x\"></body></html>", "html")
        val image = MimeBodyPart().apply {
            setContent(byteArrayOf(1, 2, 3, 4), "image/png")
            setHeader("Content-ID", "<logo@x>")
        }
        val related = MimeBodyPart().apply { setContent(jakarta.mail.internet.MimeMultipart("related", html, image)) }
        return emlFile("rich.eml", related, attachmentPart("data.bin", ByteArray(3000) { 7 }),
            attachmentPart("notes.txt", "n".toByteArray()), subject = "Report <Q4> & more")
    }

    /**
     * Shared by two opening routes, so each must produce the same page.
     */
    private fun assertRichPreviewShown(webViewUrl: String?) {
        val preview = File(appContext.cacheDir, "eml_previews/temp_preview.html")
        assertEquals("file://${preview.absolutePath}", webViewUrl)
        val html = preview.readText()
        assertTrue(html.contains("${str(R.string.label_subject)}:</b> Report &lt;Q4&gt; &amp; more"))
        assertTrue(html.contains("Anna &lt;anna@example.org&gt;"))
        assertTrue(html.contains("Hello <b>Bob</b>"))
        // cid:logo@x becomes logo_x, with @ made an underscore, and the image bytes are written
        // under that name.
        assertTrue(html.contains("<img src=\"logo_x\">"))
        assertTrue(File(preview.parentFile, "logo_x").readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))
        // The expected figures pin the size display: 3000 bytes appear as 4 KB and one byte as 0
        // KB, so any change in how sizes are measured or rounded shows up here.
        assertTrue(html.contains("data.bin (4 KB)") && html.contains("notes.txt (0 KB)"))
        compose.onNodeWithText("data.bin").assertIsDisplayed()
        compose.onNodeWithText("4 KB").assertIsDisplayed()
        compose.onNodeWithText("notes.txt").assertIsDisplayed()
    }

    @Test
    fun openButtonPicksAndShowsMessage() {
        val file = richMessage()
        val scenario = launchApp()
        // Found by content description, since the bottom-bar button shows only its icon.
        compose.onNodeWithContentDescription(str(R.string.btn_open)).performClick()
        val activity = shadowOf(scenario.activity())
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitFor { currentHtmlFileUri != null }
        assertRichPreviewShown(shadowOf(scenario.webView()).lastLoadedUrl)
    }

    @Test
    fun viewIntentFromAnotherAppShowsMessage() {
        val scenario = launchApp(viewIntent(richMessage()))
        compose.waitFor { currentHtmlFileUri != null }
        assertRichPreviewShown(shadowOf(scenario.webView()).lastLoadedUrl)
    }

    @Test
    fun fileHandedToRunningAppIsShown() {
        val scenario = launchApp(viewIntent(richMessage()))
        compose.waitFor { currentHtmlFileUri != null }
        val second = emlFile("second.eml", textPart("Second body"), attachmentPart("second.bin", byteArrayOf(1)))
        // callActivityOnNewIntent hands the second file to the same activity, as when the app is
        // already open, with no relaunch.
        scenario.onActivity { getInstrumentation().callActivityOnNewIntent(it, viewIntent(second)) }
        compose.waitForIdle() // hands the state change to the screen
        // Two success lines, one per message, show the second message was processed and not just
        // the first still showing.
        compose.waitFor { appLogs.count { it == "SHOWEML: EML visualizzato correttamente." } == 2 }
        // The same preview file is overwritten, so it must now hold the second message's text.
        assertTrue(File(appContext.cacheDir, "eml_previews/temp_preview.html").readText().contains("Second body"))
        compose.onNodeWithText("second.bin").assertIsDisplayed()
    }

    @Test
    fun messageWithoutTextShowsErrorPage() {
        // The only part is an attachment, so conversion finds no text to show.
        val file = emlFile("empty.eml", attachmentPart("only.bin", byteArrayOf(1)))
        val scenario = launchApp(viewIntent(file))
        compose.waitFor { "SHOWEML: errore nella visualizzazione." in appLogs }
        // The error page comes through loadDataWithBaseURL, not a file URL, so the loaded data is
        // checked rather than lastLoadedUrl.
        val page = shadowOf(scenario.webView()).lastLoadDataWithBaseURL!!.data
        assertTrue(page.contains(str(R.string.error_title)) && page.contains(str(R.string.error_extract)))
        assertTrue("EML2HTML: nessun contenuto trovato nel messaggio." in appLogs)
        assertNull(currentHtmlFileUri)
    }

    @Test
    fun unreadableFileShowsErrorPage() {
        // The file is never created, so reading it fails inside the conversion.
        val scenario = launchApp(viewIntent(File(appContext.cacheDir, "missing.eml")))
        compose.waitFor { "SHOWEML: errore nella visualizzazione." in appLogs }
        assertTrue(shadowOf(scenario.webView()).lastLoadDataWithBaseURL!!.data.contains(str(R.string.error_title)))
        assertTrue(appLogs.any { it.startsWith("EML2HTML: errore durante la conversione") })
    }
}
