package it.agap.emlviewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import jakarta.mail.Session
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

/** Helpers shared by the tests: launching the app, waiting for its work, building messages. */

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun str(id: Int, vararg args: Any): String = appContext.getString(id, *args)

/**
 * The app's top-level state, and FileProvider's cache of folders, live as long as the process;
 * Robolectric runs each test in new folders, so each test starts a fresh process state.
 */
fun resetAppState() {
    alignExternalStorage()
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    attachmentList.clear()
    appLogs.clear()
    currentEmlUri = null
    currentHtmlFileUri = null
    currentHtmlContent = ""
}

fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> =
    if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

fun ActivityScenario<MainActivity>.activity(): MainActivity {
    var found: MainActivity? = null
    onActivity { found = it }
    return found!!
}

fun ActivityScenario<MainActivity>.webView(): WebView = findWebView(activity().window.decorView)!!

/** Runs the main looper and lets background threads work until the condition holds. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    waitForIdle()
}

/** Waits for the outcome of the start-up update check, which contacts the (closed) site 1 time in 9. */
fun ComposeTestRule.waitForStartupCheck() =
    waitFor { appLogs.any { it == "UpdateCheck: check saltato (probabilità)" || it.startsWith("UpdateHelper: errore HTTP") } }

/** Opens the drawer with the top bar's menu icon (the screen's first button), then taps an item. */
fun ComposeTestRule.clickDrawerItem(label: String) {
    onAllNodes(hasClickAction()).onFirst().performClick()
    waitForIdle()
    onNode(hasText(label) and hasClickAction()).performClick()
    waitForIdle()
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** A message built with jakarta.mail and written to a file, the way a user has an .eml. */
fun emlFile(name: String, vararg parts: MimeBodyPart, subject: String = "Test subject", multipart: String = "mixed"): File {
    val message = MimeMessage(Session.getInstance(Properties()))
    message.setFrom("Anna <anna@example.org>")
    message.setRecipients(MimeMessage.RecipientType.TO, "Bob <bob@example.org>")
    message.subject = subject
    message.setContent(MimeMultipart(multipart, *parts))
    message.saveChanges()
    val file = File(appContext.cacheDir, name)
    file.outputStream().use { message.writeTo(it) }
    return file
}

fun textPart(text: String, subtype: String = "plain") = MimeBodyPart().apply { setText(text, "UTF-8", subtype) }

fun attachmentPart(fileName: String, bytes: ByteArray) = MimeBodyPart().apply {
    setContent(bytes, "application/octet-stream")
    this.fileName = fileName
}

fun viewIntent(file: File): Intent =
    Intent(appContext, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
        .setDataAndType(Uri.fromFile(file), "message/rfc822")
