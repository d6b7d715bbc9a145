/*
 * Walks RoomWizardScreen's five steps against a real MainViewModel. At each step it checks the
 * label, the progress bar and the done checkbox, and that the step's tool button navigates the
 * view model. It then checks that the last step shares a report and saves a session. Only the
 * wizard is composed, so navigating to a tool changes vm.currentScreen while the wizard stays on
 * screen, which lets the test keep clicking through it. Sessions are saved to the repository
 * asynchronously, and awaitSession waits for them.
 */
package com.example.history

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.ScanSessionEntity
import com.example.ui.screens.RoomWizardScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.AppNavScreen
import com.example.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 18: the room sweep wizard as MainAppContent composes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class RoomWizardScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Re-reads all sessions on every poll for up to 20 s until one name starts with the prefix,
     * and returns that session; only the prefix is matched.
     */
    private fun MainViewModel.awaitSession(prefix: String): ScanSessionEntity {
        var found: ScanSessionEntity? = null
        compose.waitUntil(20_000) {
            found = runBlocking { repository.allScanSessions.first() }.firstOrNull { it.sessionName.startsWith(prefix) }
            found != null
        }
        return found!!
    }

    @Test
    fun walksFiveStepsOpensToolsAndFinishesWithSaveAndShare() {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        compose.setContent { MyApplicationTheme { RoomWizardScreen(viewModel = vm, onNavigate = { vm.navigateTo(it) }) } }
        // There is one toggleable node, the step's done checkbox, and it is reused across the
        // steps.
        val checkbox = compose.onNode(isToggleable())
        val tools = listOf(AppNavScreen.BLE_RADAR, AppNavScreen.WIFI_CAMERA, AppNavScreen.MAGNETOMETER, AppNavScreen.OPTICAL_LENS)
        // Steps 1 to 4 each lead to one tool screen, in this order.
        tools.forEachIndexed { step, tool ->
            compose.onNodeWithText("STEP ${step + 1}/5").assertExists()
            // Progress is (step + 1) / 5; for example, the first step shows 0.2 and the fourth
            // shows 0.8.
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo((step + 1) / 5f, 0f..1f))).assertExists()
            checkbox.assertIsOff()
            compose.onNodeWithTag("wizard_launch_step_tool").performClick()
            assertEquals(tool, vm.currentScreen.value)
            // Share appears only on the final step.
            compose.onNodeWithText("Share").assertDoesNotExist()
            compose.onNodeWithText("Next Step ➔").performClick()
        }
        compose.onNodeWithText("STEP 5: CORRELATION SYNTHESIS & LOG").assertExists()
        // Going back to step 4 finds its checkbox on, so a visited step keeps its done mark.
        compose.onNodeWithText("◂ Previous Step").performClick()
        compose.onNodeWithText("STEP 4/5").assertExists()
        checkbox.assertIsOn()
        compose.onNodeWithText("Next Step ➔").performClick()

        compose.onNodeWithText("Share").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("GhostSweep Room Clearance Report", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        // The two report texts are compared from the fifth line on, so their first four lines are
        // allowed to differ.
        assertEquals(vm.exportThreatReportText().lines().drop(4), shared.getStringExtra(Intent.EXTRA_TEXT)!!.lines().drop(4))

        compose.onNodeWithText("Finish & Save").performClick()
        assertEquals(AppNavScreen.DASHBOARD, vm.currentScreen.value)
        // The session saved on finishing is expected at level CLEAN.
        assertEquals("CLEAN", vm.awaitSession("Full Guided Room Sweep - ").threatLevel)

        // On the last step the tool button saves too, under its own name.
        vm.navigateTo(AppNavScreen.SWEEP_WIZARD)
        // Navigating back to the wizard leaves it on step 5, where the tool button is the save
        // action.
        compose.onNodeWithText("Save Sweep Session to Room DB").performClick()
        assertEquals(AppNavScreen.DASHBOARD, vm.currentScreen.value)
        vm.awaitSession("Room Wizard Complete - ")
    }
}
