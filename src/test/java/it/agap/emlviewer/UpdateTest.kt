/*
 * Runs the app's update check against a MockWebServer whose reply status and body can be changed.
 * The Before method starts the server and points the system property emlviewer.update.url at it.
 * The After method stops the server and puts back the property's earlier value. The tests cover
 * three paths: the drawer flow up to the browser intent, the rule that decides whether a version
 * is newer, and the log entries for an HTTP error and for an unreachable site.
 */
package it.agap.emlviewer

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The update check against a local update site (MockWebServer on 127.0.0.1). */
@RunWith(HostRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The server and the three fields below are shared with the dispatcher, and each test may
     * change them before it triggers a check.
     */
    private val site = MockWebServer()
    private var siteVersion = "9.9.9"
    private var status = 200
    private var setting: String? = null

    @Before fun startSite() {
        resetAppState()
        site.dispatcher = object : Dispatcher() {
            // Every request gets the current status and siteVersion, which are read at dispatch
            // time, so changes made after start() still apply.
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(status).setBody(siteVersion)
        }
        site.start()
        // setProperty returns the previous value, which is kept here for restoring in stopSite.
        setting = System.setProperty("emlviewer.update.url", site.url("/").toString())
    }

    @After fun stopSite() {
        site.shutdown()
        System.setProperty("emlviewer.update.url", setting!!)
    }

    /**
     * The check is forced and run synchronously. Idling the main looper then runs any work it
     * posted, so that work is done before the assertions. A null result means no update.
     */
    private fun check() = runBlocking { UpdateHelper.runUpdateCheck(appContext, force = true) }
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun drawerCheckShowsNewerVersionAndOpensDownloadPage() {
        val scenario = launchApp()
        compose.clickDrawerItem(str(R.string.btn_update))
        compose.waitFor { compose.shows(str(R.string.update_available_msg, "9.9.9")) }
        // The request path shows that the app appends the versions file name to the base URL.
        assertEquals("/versions/emlio-droid.latest", site.takeRequest().path)
        assertTrue(compose.shows("✓ Aggiornamento disponibile: 9.9.9"))
        compose.onNodeWithText(str(R.string.update_btn_confirm)).performClick()
        val browser = shadowOf(scenario.activity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The download page opened in the browser is the site's base URL itself.
        assertEquals(site.url("/").toString(), browser.dataString)
        assertFalse(compose.shows(str(R.string.update_available_title)))
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        assertFalse(compose.shows(str(R.string.update_check_progress)))
    }

    @Test
    fun onlyANewerSiteVersionIsAnUpdate() {
        // The app is 1.0.0; letters are dropped and missing parts count as 0.
        val cases = mapOf("1.0.0" to false, "0.9.9" to false, "1.0.0-beta" to false, "0.10" to false,
            "1.0.1" to true, "1.1" to true, "v2" to true)
        // For example, "1.0.0-beta" becomes 1.0.0 and "0.10" becomes 0.10.0, and neither is newer.
        // "v2" becomes 2.0.0, which is newer. The version string serves as the assertion message,
        // so a failure names its case.
        for ((version, newer) in cases) {
            siteVersion = version
            assertEquals(version, newer, check()?.siteVersion == version)
        }
    }

    @Test
    fun httpErrorAndClosedSiteAreLoggedWithoutUpdate() {
        status = 500
        assertNull(check())
        assertTrue("UpdateHelper: errore HTTP: 500" in appLogs)
        // After shutdown the connection is refused, and the check must again return null and log
        // the failure as its last entry.
        site.shutdown()
        assertNull(check())
        assertTrue(appLogs.last().startsWith("UpdateHelper: errore HTTP: Failed to connect"))
    }
}
