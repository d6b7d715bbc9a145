/*
 * Composes IntelLimitsScreen on its own and checks that a heading or item from each of its three
 * cards can be reached.
 */
package com.example.history

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.example.ui.screens.IntelLimitsScreen
import com.example.ui.theme.MyApplicationTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 20: the limits & intel screen with its three cards. */
@RunWith(RobolectricTestRunner::class)
class IntelLimitsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsLimitsLocationsAndPrivacyCards() {
        compose.setContent { MyApplicationTheme { IntelLimitsScreen() } }
        // The scrollable list is found by its scroll action. Each text is scrolled to before it is
        // asserted, so items far down are brought into composition first.
        val list = compose.onNode(hasScrollAction())
        listOf(
            "HARD LIMITS: WHAT PHONES CANNOT DETECT", "✕ Laser Microphones",
            "TOP COVERT SURVEILLANCE LOCATIONS", "Detection Tool: Check Close-Up Camera Inspection",
            "PRIVACY & OFFLINE INTEGRITY"
        ).forEach {
            list.performScrollToNode(hasText(it))
            compose.onNodeWithText(it).assertExists()
        }
    }
}
