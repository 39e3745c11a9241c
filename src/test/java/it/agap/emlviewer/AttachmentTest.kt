/*
 * Checks the attachment panel of a message opened by a view intent. Tapping an attachment writes
 * its bytes to shared_attachments in the cache and starts a chooser wrapping a view intent with a
 * FileProvider URI and a read grant. A long press starts a create-document picker and copies the
 * bytes to the place it returns. Before each test the process-wide state is reset and a fresh .eml
 * is built with one text part and two attachments.
 */
package it.agap.emlviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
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

/** Opening an attachment (tap) and exporting it (long press), from the attachment panel. */
@RunWith(HostRunner::class)
class AttachmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The bytes run 0, 1, …, 250, 0, 1, … for 2500 bytes, so a copy that loses, repeats or
     * reorders any stretch no longer matches.
     */
    private val report = ByteArray(2500) { (it % 251).toByte() }
    private lateinit var eml: File

    @Before fun reset() {
        resetAppState()
        // The third name climbs out of the folder with ../, which the refusal test relies on.
        eml = emlFile("att.eml", textPart("see attached"), attachmentPart("report.bin", report),
            attachmentPart("../escape.txt", "x".toByteArray()))
    }

    /**
     * Waits until the preview URI is set, so the message has been converted before any test
     * touches the panel.
     */
    private fun openApp() = launchApp(viewIntent(eml)).also { compose.waitFor { currentHtmlFileUri != null } }

    @Test
    fun tapWritesAttachmentAndOpensChooser() {
        val scenario = openApp()
        compose.onNodeWithText("report.bin").performClick()
        val written = File(appContext.cacheDir, "shared_attachments/report.bin")
        val activity = shadowOf(scenario.activity())
        // The chooser starts only after the app's asynchronous work, so the test waits for it
        // before checking the written bytes.
        compose.waitFor { activity.peekNextStartedActivity() != null }
        assertTrue(written.readBytes().contentEquals(report))
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The receiver gets a content URI under the provider's attachments path, not the cache
        // file's own path, so it needs the read grant checked next.
        assertEquals("content://eml.io.fileprovider/attachments/report.bin", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun nameEscapingTheFolderIsRefused() {
        val scenario = openApp()
        compose.onNodeWithText("../escape.txt").performClick()
        // shared_attachments/../escape.txt would resolve to cacheDir/escape.txt, the very file
        // checked below, so the refusal must stop the write itself.
        compose.waitFor { "saveAndOpenAttachment: nome allegato non valido '../escape.txt'" in appLogs }
        assertFalse(File(appContext.cacheDir, "escape.txt").exists())
        assertEquals(null, shadowOf(scenario.activity()).nextStartedActivity)
    }

    @Test
    fun longPressExportsToThePickedPlace() {
        val activity = shadowOf(openApp().activity())
        val target = File(appContext.filesDir, "exported.bin")
        // The first round cancels and must write nothing, the second accepts, and each long press
        // must start a new picker.
        for (answer in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            compose.onNodeWithText("report.bin").performTouchInput { longClick() }
            val picker = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
            assertEquals("report.bin", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
            // Even the cancelled result carries the target URI, so a write on cancel would be
            // caught by the check that follows.
            activity.receiveResult(picker.intent, answer, Intent().setData(Uri.fromFile(target)))
            compose.waitForIdle()
            if (answer == Activity.RESULT_CANCELED) assertFalse(target.exists())
        }
        // The toast follows the asynchronous copy, so waiting for it comes before reading the
        // target.
        compose.waitFor { ShadowToast.getTextOfLatestToast() == str(R.string.msg_attachment_saved) }
        assertTrue(target.readBytes().contentEquals(report))
    }

    @Test
    fun exportOfANameTheMessageLacksWritesNothing() {
        // saveAttachment is called directly, so the message URI that opening would set is supplied
        // by hand.
        currentEmlUri = Uri.fromFile(eml)
        val target = File(appContext.filesDir, "nothing.bin")
        // runBlocking runs the suspend call to its end before the file is checked.
        runBlocking { saveAttachment("missing.bin", Uri.fromFile(target), appContext) }
        assertFalse(target.exists())
        compose.waitFor { "exportLauncher: allegato 'missing.bin' non trovato" in appLogs }
    }
}
