/*
 * Drives OpticalScreen under Robolectric over a real OpticalDetectionEngine, on a shadow back
 * camera "0" that reports a flash. setUp registers the camera and a torch callback before the
 * engine is built. show grants or withholds camera permission and composes the screen. Tests then
 * click and drag controls, read the engine's state flows and check the shadow torch. The
 * timestamped torch log lets switchTimes measure strobe timing, and screenShown lets a test drop
 * the screen from composition.
 */
package com.example.optical

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.example.engine.OpticalDetectionEngine
import com.example.engine.OpticalFilterMode
import com.example.ui.screens.OpticalScreen
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Job 15 behind the licence gate: OpticalScreen over the app's engine on a shadow back camera with flash. */
@RunWith(RobolectricTestRunner::class)
class OpticalScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app: Application = RuntimeEnvironment.getApplication()
    private val cameraManager = app.getSystemService(CameraManager::class.java)!!
    // Each torch change the shadow camera sees: (System.nanoTime(), on)
    private val torchChanges = Collections.synchronizedList(ArrayList<Pair<Long, Boolean>>())
    /**
     * It is read inside setContent, so setting it false recomposes without OpticalScreen and takes
     * the screen out of composition.
     */
    private var screenShown by mutableStateOf(true)
    private lateinit var engine: OpticalDetectionEngine

    @Before
    fun setUp() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameraManager).addCamera("0", chars)
        cameraManager.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                torchChanges.add(System.nanoTime() to enabled)
            }
        }, null)
        engine = OpticalDetectionEngine(app)
    }

    private fun show(cameraGranted: Boolean = true) {
        // Permission is granted before setContent. With no grant the screen shows its permission
        // message instead of the preview, as the last test checks.
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.setContent { if (screenShown) OpticalScreen(engine = engine) }
    }

    private fun torchOn() = shadowOf(cameraManager).getTorchMode("0")

    // Times (ms) at which the torch really switched, after `fromNs`
    private fun switchTimes(fromNs: Long): List<Long> {
        var lit = false
        val times = ArrayList<Long>()
        // The copy is taken under the list's own lock, which its add also holds, so callbacks
        // arriving meanwhile can't break iteration. lit is updated for every entry, including
        // those before fromNs, so a repeated report of the same state never counts: (t1, on), (t2,
        // on), (t3, off) gives t1 and t3.
        synchronized(torchChanges) { torchChanges.toList() }.forEach { (ns, on) ->
            if (on != lit && ns >= fromNs) times.add(ns / 1_000_000)
            lit = on
        }
        return times
    }

    @Test
    fun controlsShowAndTorchFollowsTheButton() {
        show()
        compose.onNodeWithText("NO GLINTS").assertExists()
        compose.onNodeWithText("Rear flash available").assertExists()
        compose.onNodeWithText("Hardware Diagnostic", substring = true).assertExists()
        OpticalFilterMode.entries.forEach {
            compose.onNodeWithText(it.label).assertExists()
            compose.onNodeWithText(it.description).assertExists()
        }
        // The button's label follows the torch, so after TORCH ON it reads TORCH OFF.
        compose.onNodeWithText("TORCH ON").performScrollTo().performClick()
        assertTrue(torchOn())
        compose.onNodeWithText("TORCH OFF").performScrollTo().performClick()
        assertFalse(torchOn())
        compose.onNodeWithText(OpticalFilterMode.IR_DETECT.label).performScrollTo().performClick()
        assertEquals(OpticalFilterMode.IR_DETECT, engine.activeFilter.value)
    }

    @Test
    fun strobeKeepsTheChosenFrequencyAndStopsWhenTheScreenLeaves() {
        show()
        val slider = compose.onNodeWithTag("strobe_frequency_slider").performScrollTo()
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        compose.onNodeWithText("STROBE FREQUENCY: 2 Hz").assertExists()
        val start = System.nanoTime()
        compose.onNodeWithText("START STROBE").performScrollTo().performClick()
        Thread.sleep(1400)
        // 2 Hz: the torch switches every 250 ms, never sooner
        val slow = switchTimes(start)
        assertTrue("2 Hz switches $slow", slow.size >= 3)
        // At 2 Hz each on or off phase lasts 250 ms, and 240 leaves 10 ms for scheduling. A 1400
        // ms window must hold at least 3 switches.
        slow.zipWithNext { a, b -> assertTrue("2 Hz switches $slow", b - a >= 240) }

        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        assertEquals(12, engine.strobeFrequencyHz.value)
        val restarted = System.nanoTime()
        Thread.sleep(900)
        // 12 Hz: about 40 ms a phase; 2 Hz could switch at most 3 times in this window
        val fast = switchTimes(restarted + 200_000_000)
        assertTrue("12 Hz switches $fast", fast.size >= 6)

        compose.runOnIdle { screenShown = false }
        compose.waitForIdle()
        assertFalse(engine.isStrobeActive.value)
        // The strobe is already marked inactive. The pause lets any switch still in flight land
        // before the shadow torch and the engine flag are checked.
        Thread.sleep(300)
        assertFalse(torchOn())
        assertFalse(engine.isTorchOn.value)
    }

    @Test
    fun withoutCameraPermissionItSaysSoInsteadOfPreviewing() {
        show(cameraGranted = false)
        compose.onNodeWithText("Camera permission not granted", substring = true).assertExists()
        compose.onNodeWithText("NO GLINTS").assertDoesNotExist()
    }
}
