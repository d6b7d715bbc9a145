/*
 * Drives MagnetometerScreen and MagnetometerEngine with magnetic field events pushed through
 * Robolectric's SensorManager shadow, then reads either the screen text or the engine's state
 * flows. Each event goes from field() to every registered listener. The engine itself is that
 * listener, so readings only arrive after start() or after the screen has composed and registered
 * it. The engine starts from a 45 μT baseline, so expected deltas are measured from there until
 * calibrateBaseline moves it. Every test builds its own engine, so no baseline or listener carries
 * over between tests.
 */
package com.example.emf

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.engine.MagnetometerEngine
import com.example.ui.screens.MagnetometerScreen
import com.example.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// Job 16 behind the licence gate: the screen over the view model's own engine, fed by
// Robolectric's sensor shadow.
@RunWith(RobolectricTestRunner::class)
class MagnetometerScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * ShadowSensor.newInstance makes a sensor object that the shadow only reports once
     * installSensor adds it; missingSensorShowsItsNote removes it again.
     */
    private val magneticSensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)

    @Before
    fun installSensor() {
        shadowOf(sensorManager).addSensor(magneticSensor)
    }

    /**
     * Builds one event carrying the three axis values in μT and hands it straight to every
     * listener registered for magneticSensor; with no listener registered, nothing receives it.
     */
    private fun field(x: Float, y: Float, z: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(magneticSensor).setValues(floatArrayOf(x, y, z)).build()
        )
    }

    @Test
    fun fieldFarFromBaselineShowsAnomalyWarmerTrendAndCalibrateZeroesDelta() {
        val engine = MainViewModel(app).magnetometerEngine
        var shown by mutableStateOf(true)
        // The flag lets the test take the screen out of composition later without tearing down the
        // rule.
        compose.setContent { if (shown) MagnetometerScreen(engine = engine) }
        compose.onNodeWithText("FIELD NORMAL").assertExists()
        // Composing the screen is enough to register the engine itself as the listener for the
        // magnetic sensor.
        assertTrue(shadowOf(sensorManager).hasListener(engine, magneticSensor))

        field(30f, 40f, 60f) // |B| = 78.1 μT, 33.1 above the 45 μT start baseline
        compose.onNodeWithText("ANOMALY DETECTED").assertExists()
        compose.onNodeWithText("78.1 μT").assertExists()
        compose.onNodeWithText("X 30.0   Y 40.0   Z 60.0").assertExists()
        compose.onNodeWithText("Δ 33.1 μT").assertExists()
        compose.onNodeWithText("▲ Warmer (Approaching Emitter)").assertExists()

        // The button sits below the fold, so it is scrolled into view before the click. The second
        // identical event is then measured against the new 78.1 baseline, which gives delta 0 and
        // clears the anomaly.
        compose.onNodeWithTag("calibrate_baseline_button").performScrollTo().performClick()
        field(30f, 40f, 60f)
        compose.onNodeWithText("BASELINE 78.1 μT").assertExists()
        compose.onNodeWithText("Δ 0.0 μT").assertExists()
        compose.onNodeWithText("FIELD NORMAL").assertExists()

        // The switch writes straight into the engine's soundAlertsEnabled flow.
        compose.onNodeWithTag("audio_alerts_switch").performScrollTo().performClick()
        assertTrue(engine.soundAlertsEnabled.value)

        // Leaving the screen runs MagnetometerDisposableEffect, which stops the sensor.
        shown = false
        compose.waitForIdle()
        assertFalse(engine.isListening.value)
        assertFalse(shadowOf(sensorManager).hasListener(engine))
    }

    @Test
    fun missingSensorShowsItsNote() {
        shadowOf(sensorManager).removeSensor(magneticSensor)
        compose.setContent { MagnetometerScreen(engine = MagnetometerEngine(app)) }
        compose.onNodeWithText("No magnetometer sensor on this device: EMF readings are unavailable.").assertExists()
    }

    @Test
    fun anomalyNeedsDeltaOver25EitherWayOrFieldOver85() {
        // Started directly with no screen, so results are read from currentReading rather than
        // from text.
        val engine = MagnetometerEngine(app).apply { start() }
        // The field lies along Z only, so the magnitude equals |z| and the delta is |z −
        // baseline|.
        val anomaly = { z: Float -> field(0f, 0f, z); engine.currentReading.value.isAnomaly }
        assertFalse(anomaly(70f)) // delta exactly 25
        assertTrue(anomaly(70.5f))
        assertTrue(anomaly(19.5f)) // 25.5 below the baseline
        // Moves the field to 80 so that the calibration below takes 80 as the baseline; this
        // case's anomaly result is not checked.
        anomaly(80f)
        engine.calibrateBaseline()
        assertFalse(anomaly(85f)) // delta 5, field exactly 85
        // 85.5 is only 5.5 from the baseline, so this case trips on the absolute 85 μT limit
        // alone.
        assertTrue(anomaly(85.5f))
    }

    @Test
    fun trendMovesOnlyBeyondThe1_5MicroteslaBand() {
        val engine = MagnetometerEngine(app).apply { start() }
        // Each step compares the new delta with the previous one. A change of exactly 1.5 leaves
        // the trend steady, while a change of 1.6 in either direction moves it.
        val trend = { z: Float -> field(0f, 0f, z); engine.directionalTrend.value }
        assertEquals("Steady Field", trend(46.5f)) // delta 0 -> 1.5
        assertEquals("▲ Warmer (Approaching Emitter)", trend(48.1f)) // 1.5 -> 3.1
        assertEquals("▼ Colder (Moving Away)", trend(46.5f)) // 3.1 -> 1.5
    }
}
