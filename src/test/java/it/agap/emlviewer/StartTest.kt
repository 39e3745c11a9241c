/*
 * Launches the app and checks its first screen once the start-up log entry appears. The WebView's
 * last data load must hold the welcome title and instruction. The empty-attachments text, the app
 * name and the open, save and zoom buttons must be displayed. A log entry must show that the
 * update check began.
 */
package it.agap.emlviewer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class StartTest {
    /**
     * The empty rule starts no activity itself, so launchApp supplies the screen that the rule
     * then queries.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun reset() = resetAppState()

    @Test
    fun startShowsWelcomePageAndEmptyPanel() {
        val scenario = launchApp()
        compose.waitFor { "Applicazione avviata" in appLogs }
        // The welcome page is loaded as HTML data rather than a URL, and the `!!` fails the test
        // if no such load happened.
        val page = shadowOf(scenario.webView()).lastLoadDataWithBaseURL!!.data
        assertTrue(page.contains(str(R.string.initial_title)))
        assertTrue(page.contains(str(R.string.initial_instruction)))
        compose.onNodeWithText(str(R.string.no_attachments)).assertIsDisplayed()
        // onFirst is needed because the app name can match more than one node.
        compose.onAllNodesWithText(str(R.string.app_name)).onFirst().assertIsDisplayed()
        for (button in listOf(R.string.btn_open, R.string.btn_save, R.string.btn_zoom)) {
            compose.onNodeWithContentDescription(str(button)).assertIsDisplayed()
        }
        // The test matches only the start of the entry, since the entry carries more text after
        // this prefix.
        assertTrue(appLogs.any { it.startsWith("Controllo aggiornamenti") })
    }
}
