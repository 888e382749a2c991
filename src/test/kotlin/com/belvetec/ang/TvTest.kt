/*
 * Checks the TV layout of MainActivity out of touch mode: the home shows Add instead of Paste link
 * and no Invite, and Connect starts focused. The link dialog reports a failed import and closes
 * after a successful one.
 */
package com.belvetec.ang

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.belvetec.ang.ui.main.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tun.ShadowTvResources

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television", shadows = [ShadowTvResources::class])
class TvTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** A TV starts out of touch mode: its window (here) and its views (ShadowTvResources). */
    @Before
    fun launch() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The empty compose rule lets ActivityScenario launch the activity itself, after the touch
        // mode is set.
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun tvLayoutFocusesConnectAndHasNoInvite() {
        rule.onNodeWithText("Add").assertExists()
        rule.onNodeWithText("Paste link").assertDoesNotExist()
        rule.onNodeWithText("Invite").assertDoesNotExist()
        rule.onNodeWithText("Connect").assertIsFocused()
    }

    @Test
    fun tvLinkDialogImportsLinkOrSaysWhy() {
        rule.onNodeWithText("Add").performClick()
        // Two nodes now read Add, the home's and the dialog's button, and the last is taken as the
        // dialog's; the empty field gives the no-link error and the Retry label.
        rule.onAllNodesWithText("Add").onLast().performClick()
        rule.onNodeWithText("No subscription URL or server link found").assertExists()
        rule.onNodeWithText("Retry").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("trojan://p@127.0.0.1:1#Oslo")
        rule.onNodeWithText("Retry").performClick()
        // Close is gone, so the successful import dismissed the dialog, and Oslo now sits in the
        // default group.
        rule.onNodeWithText("Close").assertDoesNotExist()
        rule.onNodeWithContentDescription("Pick a server").performClick()
        rule.onNodeWithText("Oslo").assertExists()
    }
}
