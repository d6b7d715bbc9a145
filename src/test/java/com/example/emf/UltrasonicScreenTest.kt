/*
 * Plays synthetic tones into UltrasonicEngine through Robolectric's AudioRecord shadow and checks
 * what the engine reports and how UltrasonicScreen and DashboardScreen show it. feed() installs a
 * source that every AudioRecord read pulls from, so it must be set before a sweep starts, and it
 * may be swapped while one runs; clearMicrophone removes it after each test. The screen test
 * shares one engine from MainViewModel across both screens, while readingOf builds a fresh engine
 * for each case. Expected frequencies are bin centres of 44100 / 1024 ≈ 43.07 Hz each.
 */
package com.example.emf

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.engine.UltrasonicEngine
import com.example.model.UltrasonicReading
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.UltrasonicScreen
import com.example.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

// Job 17 behind the licence gate: the screen over the view model's own engine, with the
// microphone fed through Robolectric's AudioRecord shadow.
@RunWith(RobolectricTestRunner::class)
class UltrasonicScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    /** Every read returns the same sum of sines (Hz to full-scale fraction); no tone is silence. */
    private fun feed(vararg tones: Pair<Double, Double>) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // The sine index restarts at 0 on every read, so each buffer holds the same waveform from
        // phase zero; with no tones, sumOf returns 0 and every sample is silent. Levels that sum
        // to at most 1.0 keep samples within 16 bits; for example, 0.5 + 0.5 peaks at 32767.
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) {
                audioData[offsetInShorts + i] = tones.sumOf { (hz, level) -> level * 32767 * sin(2 * PI * hz * i / 44100) }.toInt().toShort()
            }
            // Reporting the full requested size tells the recorder that every slot was filled.
            return sizeInShorts
        }
    })

    /**
     * Readings come from the engine's own recording loop, so text is polled for up to 30 s instead
     * of being asserted at once.
     */
    private fun showsText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun toneShowsBeaconNear19kHzAndSilenceNoneOnScreenAndDashboard() {
        val viewModel = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
        val engine = viewModel.ultrasonicEngine
        var onDashboard by mutableStateOf(false)
        compose.setContent {
            val report by viewModel.threatReport.collectAsState()
            if (onDashboard) DashboardScreen(viewModel = viewModel, threatReport = report, onNavigate = {})
            else UltrasonicScreen(engine = engine)
        }
        compose.onNodeWithText("NO ULTRASONIC BEACON").assertExists()

        feed(19000.0 to 0.5)
        compose.onNodeWithText("START AUDIO SWEEP").performClick()
        showsText("BEACON 18992 Hz") // bin 441 of 1024 at 44.1 kHz
        // The exact level is taken from the engine and then looked up as text, so the formatting
        // is checked without fixing the number; a 0.5 full-scale tone is expected between -3 and 0
        // dB.
        val level = engine.currentReading.value.peakAmplitudeDb
        assertTrue("level $level", level > -3f && level < 0f)
        compose.onNodeWithText("LEVEL $level dB").assertExists()
        // A beacon with no GSM burst is expected at 82% confidence; the other cases are in
        // gsmBurstNeedsEnergyNear217Or434Hz.
        compose.onNodeWithText("CONFIDENCE 82%").assertExists()

        onDashboard = true
        // The ultrasonic card lies below the fold of the dashboard, so the scrollable container is
        // scrolled to its tag before its text is awaited.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("sensor_metric_ultrasonic___gsm"))
        showsText("BEACON ALERT")
        // Swapping in silence while the sweep runs shows that the dashboard follows new readings
        // from the same engine.
        feed()
        showsText("QUIET")

        onDashboard = false
        showsText("NO ULTRASONIC BEACON")
        // Silence is expected to read as -85.0 dB.
        compose.onNodeWithText("LEVEL -85.0 dB").assertExists()
        compose.onNodeWithText("STOP AUDIO SWEEP").performClick()
        assertFalse(engine.isRecording.value)
        compose.onNodeWithText("START AUDIO SWEEP").assertExists()
    }

    /** The first reading a fresh engine computes from the fed tones. */
    private fun readingOf(vararg tones: Pair<Double, Double>): UltrasonicReading {
        feed(*tones)
        val engine = UltrasonicEngine()
        val initial = engine.currentReading.value
        // startSweep must return true, or the wait below could only time out.
        assertTrue(engine.startSweep())
        try {
            // Waits for the first emission that is a different object from the starting reading,
            // so an equal-valued starting reading cannot satisfy it. stopSweep in finally ends the
            // recording even when the wait times out.
            return runBlocking { withTimeout(30_000) { engine.currentReading.first { it !== initial } } }
        } finally {
            engine.stopSweep()
        }
    }

    @Test
    fun beaconNeedsAPeakIn17_8To22kHzAboveMinus27dB() {
        assertFalse(readingOf(17000.0 to 0.5).isUltrasonicBeacon)
        // 21533 Hz is bin 500 (500 × 44100 / 1024 ≈ 21533.2), near the top of the band, and is
        // reported to within 1 Hz.
        assertEquals(21533f, readingOf(21533.0 to 0.5).peakFrequencyHz, 1f)
        assertFalse(readingOf(19000.0 to 0.01).isUltrasonicBeacon) // about -34 dB
        assertTrue(readingOf(19000.0 to 0.05).isUltrasonicBeacon) // about -20 dB
    }

    @Test
    fun gsmBurstNeedsEnergyNear217Or434Hz() {
        // 215.3 Hz and 430.7 Hz are the bin centres nearest 217 and 434 Hz (bins 5 and 10); 300 Hz
        // falls near bin 7, away from both.
        readingOf(215.3 to 0.5).let {
            assertTrue(it.isGsmBurstDetected)
            assertFalse(it.isUltrasonicBeacon)
            assertEquals(0.70f, it.confidence, 0f)
        }
        assertTrue(readingOf(430.7 to 0.5).isGsmBurstDetected)
        assertFalse(readingOf(300.0 to 0.5).isGsmBurstDetected)
        // A GSM burst alone gives 0.70; together with a beacon, the confidence rises to 0.95.
        assertEquals(0.95f, readingOf(215.3 to 0.5, 19000.0 to 0.5).confidence, 0f)
    }
}
