package it.agap.emlviewer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command (not a test): launches MainActivity under Robolectric, the app's Android host
 * here, the way Android does: from the launcher, or with ACTION_VIEW for an .eml file as a file
 * manager hands one over. It lets the main looper finish the app's work, then prints the session
 * log (appLogs) and the page that the WebView shows. Robolectric's settings, the WebView renderer's
 * stand-in among them, are in src/test/resources/robolectric.properties.
 */
@RunWith(HostRunner::class)
class StartApp {
    @Test
    fun start() {
        alignExternalStorage()
        val eml = System.getProperty("start.eml").orEmpty()
        val intent = if (eml.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(eml).absoluteFile), "message/rfc822")
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The app's work runs on the main looper and on background threads: wait until the log
        // has been still for a while.
        var stillRounds = 0
        var seen = -1
        while (stillRounds < 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            if (appLogs.size == seen) stillRounds++ else { stillRounds = 0; seen = appLogs.size }
        }
        appLogs.forEach { println("log: $it") }
        val webView = findWebView(activity.window.decorView)!!
        val shown = shadowOf(webView).lastLoadedUrl ?: ("data:text/html," + shadowOf(webView).lastLoadDataWithBaseURL?.data)
        println("WebView: $shown")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.eml", args.firstOrNull().orEmpty())
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** The screen's WebView, found in the view tree under [view]. */
fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}
