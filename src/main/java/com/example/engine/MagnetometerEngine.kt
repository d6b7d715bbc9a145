/*
 * Turns magnetometer events into rounded MagneticReading values, a 50-sample waveform, a
 * warmer/colder trend text and optional haptic-plus-tone ticks. Ticks come faster as the field
 * moves away from a user-set baseline. All results are published through StateFlows. start
 * registers the listener, and onSensorChanged then updates every flow on each event.
 * calibrateBaseline fixes the reference that later deltas are measured against.
 */
package com.example.engine

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.example.model.MagneticReading
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

class MagnetometerEngine(private val context: Context) : SensorEventListener {
    /**
     * The safe casts leave these null when a service or sensor is missing. In that case start does
     * nothing and isSensorAvailable returns false.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val magneticSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * From API 31 the vibrator comes from VibratorManager; older releases use the deprecated
     * service.
     */
    private val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        manager?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    /**
     * The placeholder has magnitude 45, baseline 45, delta 0 and no anomaly. Calibrating before
     * any event therefore sets the baseline to 45.
     */
    private val _currentReading = MutableStateFlow(
        MagneticReading(0f, 0f, 0f, 45f, 45f, 0f, false)
    )
    val currentReading: StateFlow<MagneticReading> = _currentReading.asStateFlow()

    // Rolling data buffer for waveform graphing (last 50 readings)
    private val historyBuffer = ArrayDeque<Float>(60)
    /**
     * The 50 seeded values last only until the first event. After that the flow holds the buffer,
     * which starts with one entry and grows to 50.
     */
    private val _waveformHistory = MutableStateFlow<List<Float>>(List(50) { 45f })
    val waveformHistory: StateFlow<List<Float>> = _waveformHistory.asStateFlow()

    private val _baseline = MutableStateFlow(45f)
    val baseline: StateFlow<Float> = _baseline.asStateFlow()

    private val _soundAlertsEnabled = MutableStateFlow(false)
    val soundAlertsEnabled: StateFlow<Boolean> = _soundAlertsEnabled.asStateFlow()

    private val _directionalTrend = MutableStateFlow("Baseline Steady")
    val directionalTrend: StateFlow<String> = _directionalTrend.asStateFlow()

    /**
     * previousDelta starts at 0, so the first event with a delta above 1.5 reads as Warmer.
     */
    private var previousDelta = 0f
    /**
     * This timestamp throttles both the vibration and the click.
     */
    private var lastVibrationMs = 0L

    fun isSensorAvailable(): Boolean = magneticSensor != null

    fun start() {
        // The listening check prevents registering the listener twice.
        if (magneticSensor != null && !_isListening.value) {
            sensorManager?.registerListener(
                this,
                magneticSensor,
                SensorManager.SENSOR_DELAY_UI // ~60ms update interval
            )
            _isListening.value = true
            GeigerTonePlayer.init()
        }
    }

    fun stop() {
        // The tone player is left initialized after stopping.
        sensorManager?.unregisterListener(this)
        _isListening.value = false
    }

    fun calibrateBaseline() {
        // The baseline takes the rounded magnitude of the latest published reading.
        _baseline.value = _currentReading.value.magnitude
    }

    fun toggleAudioAlerts(enabled: Boolean) {
        _soundAlertsEnabled.value = enabled
        if (enabled) {
            // Enabling alerts gives one immediate strong tick as feedback.
            triggerHapticTick(2)
            GeigerTonePlayer.playClick()
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // A null event also returns here, since its sensor type compares as null.
        if (event?.sensor?.type != Sensor.TYPE_MAGNETIC_FIELD) return

        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]

        // Calculate strength in Micro-Tesla (uT)
        val strength = sqrt(x * x + y * y + z * z)
        val baselineVal = _baseline.value
        // The delta is an absolute difference, so a field dropping below the baseline scores the
        // same as one rising above it.
        val delta = abs(strength - baselineVal)
        // This flag uses looser thresholds than the 45 μT delta and 90 μT magnitude that
        // CrossSignalCorrelationEngine applies to the same reading.
        val isAnomaly = delta > 25f || strength > 85f

        // Directional Trend calculation (delta compared to previous reading)
        // The 1.5 μT band keeps sensor jitter from flipping the trend text on every event.
        val trend = when {
            // Example: with a previous delta of 10, a new delta of 12 gives Warmer and 11 gives
            // Steady.
            delta > previousDelta + 1.5f -> "▲ Warmer (Approaching Emitter)"
            delta < previousDelta - 1.5f -> "▼ Colder (Moving Away)"
            else -> "Steady Field"
        }
        previousDelta = delta

        _directionalTrend.value = trend

        // Values are rounded to one decimal: 12.345 becomes 123.45, rounds to 123 and gives 12.3.
        // The history below keeps the unrounded strength.
        val reading = MagneticReading(
            x = (x * 10f).roundToInt() / 10f,
            y = (y * 10f).roundToInt() / 10f,
            z = (z * 10f).roundToInt() / 10f,
            magnitude = (strength * 10f).roundToInt() / 10f,
            baselineMagnitude = (baselineVal * 10f).roundToInt() / 10f,
            delta = (delta * 10f).roundToInt() / 10f,
            isAnomaly = isAnomaly
        )
        _currentReading.value = reading

        // Add to history
        synchronized(historyBuffer) {
            if (historyBuffer.size >= 50) {
                historyBuffer.removeFirst()
            }
            historyBuffer.addLast(strength)
            _waveformHistory.value = historyBuffer.toList()
        }

        // Geiger Tone Alert with proportional interval (to simulate Geiger Counter)
        val now = System.currentTimeMillis()
        if (_soundAlertsEnabled.value && _isListening.value) {
            // The first matching rung sets the tick interval. A delta of 30 gives 150 ms; a delta
            // of 3 with a strength of 50 gives null, so no tick.
            val intervalMs: Long? = when {
                delta > 50f || strength > 90f -> 80L
                delta > 25f || strength > 75f -> 150L
                delta > 12f || strength > 60f -> 260L
                delta > 6f || strength > 55f -> 450L
                else -> null
            }
            // Because lastVibrationMs starts at 0, the first qualifying event always ticks.
            if (intervalMs != null && now - lastVibrationMs > intervalMs) {
                lastVibrationMs = now
                // Intensity 2 means a 35 ms pulse, otherwise 20 ms (on API 26 and newer).
                val hapticIntensity = when {
                    delta > 20f || strength > 75f -> 2
                    else -> 1
                }
                triggerHapticTick(hapticIntensity)
                GeigerTonePlayer.playClick()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun triggerHapticTick(intensity: Int = 1) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = VibrationEffect.createOneShot(
                    if (intensity > 1) 35L else 20L,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
                vibrator?.vibrate(effect)
            } else {
                // Before API 26 every tick is a fixed 25 ms, whatever the intensity.
                @Suppress("DEPRECATION")
                vibrator?.vibrate(25L)
            }
        } catch (e: Exception) {
            // Ignore
        }
    }
}
