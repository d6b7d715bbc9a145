/*
 * Checks HistoryScreen against the real repository behind MainViewModel. Rows saved through the
 * repository must appear in the session and signal lists, and Delete, Clear and Export must change
 * the database or start a share chooser. The test first empties both tables and waits for both
 * empty-state notes before it saves anything. Every check after a write polls the UI, since the
 * lists only change when the repository's flows emit.
 */
package com.example.history

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.DetectedSignalEntity
import com.example.data.ScanSessionEntity
import com.example.ui.screens.HistoryScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 19: the threat logs screen over the app's own view model and Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class HistoryScreenTest {
    /**
     * An activity-backed rule, so that the intents the screen starts can be read back from the
     * activity's shadow.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val noSessions = "No saved room sweep sessions yet."
    private val noSignals = "No threat signals saved yet."

    /**
     * Polls for up to 20 s until a node containing the text exists, or, with shown = false, until
     * none does; substring matching lets the notes match inside longer text.
     */
    private fun waitForText(text: String, shown: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test
    fun listsSavedSessionsAndSignalsWithDeleteClearAndExport() {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        val repo = vm.repository
        // Removes rows left by other tests so that both empty-state notes show first.
        runBlocking {
            repo.clearSignals()
            repo.allScanSessions.first().forEach { repo.deleteSession(it.id) }
        }
        compose.setContent { MyApplicationTheme { HistoryScreen(viewModel = vm) } }
        waitForText(noSessions)
        waitForText(noSignals)

        // A fixed timestamp, formatted below with the same pattern and default locale the screen
        // is expected to use.
        val time = 1_700_000_000_000L
        runBlocking {
            repo.saveSession(ScanSessionEntity(
                timestamp = time, sessionName = "Hotel Room 12", threatLevel = "HIGH",
                compositeThreatScore = 61, trackersDetected = 1, camerasDetected = 1,
                magneticAnomalyMaxDelta = 3.5f, ultrasonicDetected = false, summaryNotes = "AirTag near the bed"
            ))
            repo.saveSignal(DetectedSignalEntity(
                signalType = "WIFI", identifier = "10.0.0.9", displayName = "Hikvision", vendor = "Hikvision",
                rssiOrValue = 100f, threatScore = 75, deviceType = "IP_CAMERA", details = "Open surveillance ports: 554"
            ))
        }
        waitForText("Hotel Room 12")
        compose.onNodeWithText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(time)).assertExists()
        compose.onNodeWithText("HIGH THREAT · Score 61/100").assertExists()
        compose.onNodeWithText("AirTag near the bed").assertExists()
        waitForText("Open surveillance ports: 554")
        // A signal shows its type in brackets before its display name.
        compose.onNodeWithText("[WIFI] Hikvision").assertExists()
        // With a session listed, the empty note for sessions is gone.
        compose.onNodeWithText(noSessions, substring = true).assertDoesNotExist()

        // Only one session is listed, so the single Delete node belongs to it; the deletion is
        // checked both on screen and in the repository.
        compose.onNodeWithContentDescription("Delete").performClick()
        waitForText("Hotel Room 12", shown = false)
        waitForText(noSessions)
        assertTrue(runBlocking { repo.allScanSessions.first() }.isEmpty())

        // Clear removes every signal in one step.
        compose.onNodeWithText("Clear").performClick()
        waitForText(noSignals)
        assertTrue(runBlocking { repo.allDetectedSignals.first() }.isEmpty())

        // Export still works with both lists empty. It wraps a text/plain share intent in a
        // chooser whose text carries the report header.
        compose.onNodeWithText("Export").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", shared.type)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("GHOSTSWEEP COUNTER-SURVEILLANCE REPORT"))
    }
}
