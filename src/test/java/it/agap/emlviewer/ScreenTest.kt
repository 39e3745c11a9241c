/*
 * Tests the screen's controls in a fixed 400 by 900 dp window: the zoom button and drawer item
 * stepping the text size of the WebView and the attachment panel, pinch zoom held within limits,
 * the theme toggle, the log and info dialogs, dragging the separator to resize the attachment
 * panel, and the drawer opening and closing. Text sizes and colours are read from the layout
 * results Compose reports through semantics, not from pixels.
 */
package it.agap.emlviewer

import android.view.MotionEvent
import android.view.View
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The screen's own controls: text size, theme, session log, info, panel resize and drawer. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun reset() = resetAppState()

    /**
     * GetTextLayoutResult fills the list with the laid-out text of the node found by its text, and
     * single() requires exactly one result.
     */
    private fun layoutOf(text: String): TextLayoutResult {
        val results = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single()
    }

    private fun fontOf(text: String): TextUnit = layoutOf(text).layoutInput.style.fontSize

    @Test
    fun zoomStepsTextSizeAndPinchScalesWithinBounds() {
        val scenario = launchApp(viewIntent(emlFile("z.eml", textPart("hi"), attachmentPart("a.bin", ByteArray(1)))))
        compose.waitFor { currentHtmlFileUri != null }
        val settings = scenario.webView().settings
        assertEquals(100, settings.textZoom)
        // From 100, three presses give 112, 125 and then wrap to 75, with the panel text at 18, 20
        // and 12 sp at the same time.
        for ((size, zoom) in listOf(18 to 112, 20 to 125, 12 to 75)) {
            compose.onNodeWithContentDescription(str(R.string.btn_zoom)).performClick()
            compose.waitForIdle()
            assertEquals(zoom, settings.textZoom)
            assertEquals(size.sp, fontOf("a.bin"))
        }
        // The drawer item takes the same step, from 75 to 87.
        compose.clickDrawerItem(str(R.string.btn_zoom))
        assertEquals(87, settings.textZoom)
        // Spreading the fingers from 200 to 1200 px lifts the zoom from 87 to the 300 ceiling, and
        // two pinches in from 1200 to 100 stop at the 50 floor.
        pinch(scenario.webView(), 200f, 1200f)
        assertEquals(300, settings.textZoom)
        repeat(2) { pinch(scenario.webView(), 1200f, 100f) }
        assertEquals(50, settings.textZoom)
    }

    /** Two fingers on the view, moved from one distance apart to another. */
    private fun pinch(view: View, from: Float, to: Float) {
        // Pointers sit symmetrically about x = 500 at y = 200, span apart, with pointer 0 on the
        // left.
        fun event(action: Int, span: Float, pointers: Int): MotionEvent {
            val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 500f + (if (it == 0) -span else span) / 2; y = 200f } }
            return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // The pointer index goes in the action's index bits, marking pointer 1 as the one going
        // down or up.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, from, 2))
        // Ten equal steps let the gesture detector see the span change gradually instead of in one
        // jump.
        for (step in 1..10) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, 2))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, to, 2))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, 1))
    }

    @Test
    fun themeItemFlipsThemeAndLabel() {
        launchApp()
        compose.waitForIdle()
        // The empty-panel label's text colour under the light theme, compared after the switch.
        val lightBackground = layoutOf(str(R.string.no_attachments)).layoutInput.style.color
        compose.clickDrawerItem(str(R.string.menu_dark_theme))
        // The item's label names the theme it switches to, so it flips with each press.
        assertTrue(compose.shows(str(R.string.menu_light_theme)))
        assertFalse(compose.shows(str(R.string.menu_dark_theme)))
        assertTrue(layoutOf(str(R.string.no_attachments)).layoutInput.style.color != lightBackground)
        compose.clickDrawerItem(str(R.string.menu_light_theme))
        assertTrue(compose.shows(str(R.string.menu_dark_theme)))
    }

    @Test
    fun logDialogListsLinesWithErrorsInErrorColour() {
        launchApp()
        // The startup check writes to the log, so the test waits for it and clears appLogs before
        // the dialog is opened empty.
        compose.waitForStartupCheck()
        appLogs.clear()
        compose.clickDrawerItem(str(R.string.menu_log))
        compose.onNodeWithText(str(R.string.log_dialog_title)).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.log_empty)).assertIsDisplayed()
        addlog("tutto bene")
        addlog("EML2HTML: errore durante la conversione")
        compose.waitFor { compose.shows("tutto bene") }
        // Plain lines take the light scheme's onSurface colour and error lines its error colour.
        assertEquals(lightColorScheme().onSurface, layoutOf("tutto bene").layoutInput.style.color)
        assertEquals(lightColorScheme().error, layoutOf("EML2HTML: errore durante la conversione").layoutInput.style.color)
        compose.onNodeWithText(str(R.string.log_dialog_close)).performClick()
        compose.waitForIdle()
        assertFalse(compose.shows(str(R.string.log_dialog_title)))
    }

    @Test
    fun infoDialogShowsVersionAndCloses() {
        launchApp()
        compose.clickDrawerItem(str(R.string.menu_info))
        compose.onNodeWithText(str(R.string.info_dialog_version, "1.0.0")).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.info_dialog_copyright)).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.info_dialog_content)).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.log_dialog_close)).performClick()
        compose.waitForIdle()
        assertFalse(compose.shows(str(R.string.info_dialog_content)))
    }

    @Test
    fun separatorDragResizesPanelWithin40And400Dp() {
        launchApp()
        // The drag needs an uncovered screen, so the OK button shown at launch is pressed first.
        compose.onNodeWithText("OK").performClick()
        // The empty panel's label sits in the middle of the panel, whose bottom stays put.
        fun centre() = compose.onNodeWithText(str(R.string.no_attachments)).fetchSemanticsNode().boundsInRoot.center.y
        val density = compose.density.density
        val start = centre()
        // Each dp the centre rises is two dp of growth from 100: if it rises 45 dp the panel is
        // 100 + 90 = 190 dp.
        fun panelHeightDp() = 100 + 2 * (start - centre()) / density
        fun drag(byDp: Float) = compose.onRoot().performTouchInput {
            // The separator is taken as 4 dp above the panel's top, recomputed from the current
            // height for every drag.
            val separator = androidx.compose.ui.geometry.Offset(centerX, centre() - panelHeightDp() / 2 * density - 4 * density)
            down(separator)
            // Twenty small moves rather than one jump, so the drag is followed continuously.
            for (step in 1..20) moveBy(androidx.compose.ui.geometry.Offset(0f, byDp * density / 20))
            up()
        }
        drag(-100f)
        // A 100 dp drag would give exactly 200 dp, and the range lets the result fall up to 20 dp
        // short.
        assertTrue(panelHeightDp() in 180f..200f)
        drag(-600f)
        // Further upward drags stop at the 400 dp ceiling and a long downward drag at the 40 dp
        // floor.
        assertEquals(400f, panelHeightDp(), 1f)
        drag(800f)
        assertEquals(40f, panelHeightDp(), 1f)
    }

    @Test
    fun menuIconOpensDrawerAndItemsCloseIt() {
        launchApp()
        compose.waitForIdle()
        // v1.0.0 is displayed only while the drawer is open, so it shows the drawer's state.
        compose.onNodeWithText("v1.0.0").assertIsNotDisplayed()
        for (item in listOf(R.string.menu_info, R.string.menu_log, R.string.btn_zoom)) {
            // The top bar's menu icon is the first clickable node.
            compose.onAllNodes(hasClickAction()).onFirst().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("v1.0.0").assertIsDisplayed()
            compose.onNodeWithContentDescription("App icon").assertIsDisplayed()
            // filterToOne picks the drawer's clickable item among nodes sharing its text.
            compose.onAllNodesWithText(str(item)).filterToOne(hasClickAction()).performClick()
            compose.waitForIdle()
            compose.onNodeWithText("v1.0.0").assertIsNotDisplayed()
            // The info and log items open a dialog, so any open one is closed before the next
            // round.
            compose.onAllNodesWithText(str(R.string.log_dialog_close)).let { if (it.fetchSemanticsNodes().isNotEmpty()) it.onFirst().performClick() }
        }
    }
}
