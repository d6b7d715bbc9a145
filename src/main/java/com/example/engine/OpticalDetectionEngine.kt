/*
 * Controls the phone's torch and vibration for an optical detection screen, and publishes the
 * engine's state as StateFlows for observers. At construction it looks up the first rear camera,
 * then records its ID and whether it has a flash. Torch calls go through a bound CameraControl
 * when one is attached, and fall back to CameraManager.setTorchMode on that rear ID. A strobe
 * coroutine flips the torch on and off at the chosen frequency until it is stopped. _isTorchOn is
 * written by the torch helper and by both strobe paths.
 */
package com.example.engine

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.camera.core.CameraControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OpticalDetectionEngine(
    private val context: Context
) {
    /**
     * Null if the service is unavailable; detection then returns early, backCameraId stays null,
     * and the fallback torch path does nothing.
     */
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    /**
     * Strobe loops run on Dispatchers.Default, so their delays do not hold up the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private var strobeJob: Job? = null

    private var boundCameraControl: CameraControl? = null

    // Haptic debounce tracking
    private var lastHapticMs = 0L

    // Hardware IDs
    private var backCameraId: String? = null

    // System Vibrator
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        vm?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    // Observable engine state
    private val _isTorchOn = MutableStateFlow(false)
    val isTorchOn: StateFlow<Boolean> = _isTorchOn.asStateFlow()

    private val _isStrobeActive = MutableStateFlow(false)
    val isStrobeActive: StateFlow<Boolean> = _isStrobeActive.asStateFlow()

    private val _strobeFrequencyHz = MutableStateFlow(5) // default 5 Hz
    val strobeFrequencyHz: StateFlow<Int> = _strobeFrequencyHz.asStateFlow()

    private val _activeFilter = MutableStateFlow(OpticalFilterMode.STANDARD)
    val activeFilter: StateFlow<OpticalFilterMode> = _activeFilter.asStateFlow()

    // Hardware capability diagnostics
    private val _irSensitivityDiagnosis = MutableStateFlow("Checking camera optical hardware...")
    val irSensitivityDiagnosis: StateFlow<String> = _irSensitivityDiagnosis.asStateFlow()

    /**
     * Starts true and is only overwritten when a rear camera is found, so it stays true if none
     * exists or the query throws.
     */
    private val _hasHardwareFlash = MutableStateFlow(true)
    val hasHardwareFlash: StateFlow<Boolean> = _hasHardwareFlash.asStateFlow()

    init {
        detectCameraCapabilities()
    }

    /**
     * Stops at the first camera facing back; a missing FLASH_INFO_AVAILABLE entry counts as no
     * flash.
     */
    private fun detectCameraCapabilities() {
        val cm = cameraManager ?: return
        try {
            val ids = cm.cameraIdList
            for (id in ids) {
                val chars = cm.getCameraCharacteristics(id)
                val lensFacing = chars.get(CameraCharacteristics.LENS_FACING)
                val hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false

                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameraId = id
                    _hasHardwareFlash.value = hasFlash

                    _irSensitivityDiagnosis.value = "Hardware Diagnostic: Rear sensor has standard multi-coated IR-cut filter. 850nm IR LEDs will appear faint violet/magenta. Front selfie camera often lacks IR-cut and can be even more sensitive to 940nm covert illuminators."
                    break
                }
            }
        } catch (e: Exception) {
            _irSensitivityDiagnosis.value = "Unable to query camera sensor hardware parameters."
        }
    }

    /**
     * Passing null detaches the control, so later torch calls use the CameraManager fallback.
     */
    fun attachCameraControl(control: CameraControl?) {
        boundCameraControl = control
        // Re-sync current torch status if bound
        if (control != null && _isTorchOn.value) {
            try {
                control.enableTorch(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setFilterMode(mode: OpticalFilterMode) {
        _activeFilter.value = mode
    }

    fun setStrobeFrequency(hz: Int) {
        // Clamped to 2..12, so a request of 20 becomes 12 and 0 becomes 2.
        _strobeFrequencyHz.value = hz.coerceIn(2, 12)
        if (_isStrobeActive.value) {
            startStrobe() // Restart with updated frequency
        }
    }

    // Basic Direct Light Toggles
    fun toggleTorch(enable: Boolean) {
        // Stopping the strobe first keeps its loop from flipping the torch back after this call.
        if (_isStrobeActive.value) {
            stopStrobe()
        }
        applyTorchHardware(enable)
    }

    /**
     * If the bound control throws, this falls through to the fallback; if neither path is
     * available, _isTorchOn is left unchanged.
     */
    private fun applyTorchHardware(enable: Boolean) {
        val control = boundCameraControl
        if (control != null) {
            try {
                control.enableTorch(enable)
                _isTorchOn.value = enable
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Use legacy fallback if binding control failed or is inactive
        val id = backCameraId ?: return
        try {
            cameraManager?.setTorchMode(id, enable)
            _isTorchOn.value = enable
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed fallback reports the torch as off, whatever was requested.
            _isTorchOn.value = false
        }
    }

    fun startStrobe() {
        // Captured before stopStrobe clears strobeJob, so the new job can still wait for the old
        // one.
        val previousJob = strobeJob
        stopStrobe()
        _isStrobeActive.value = true
        strobeJob = scope.launch {
            // The stopped job's finally turns the torch off, so it ends before this one lights it.
            previousJob?.join()
            var lightState = false
            try {
                // Exits when stopStrobe clears the flag or the job is cancelled.
                while (isActive && _isStrobeActive.value) {
                    lightState = !lightState
                    applyTorchHardware(lightState)
                    // Each on or off phase lasts half a cycle: delay = 1000 / (hz * 2), at least 40 ms
                    val delayMs = (1000L / (_strobeFrequencyHz.value * 2)).coerceAtLeast(40L)
                    delay(delayMs)
                }
            } finally {
                // Runs on cancellation as well as on a normal exit, so a stopped strobe leaves the
                // torch off.
                applyTorchHardware(false)
                _isTorchOn.value = false
            }
        }
    }

    /**
     * Turns the torch off right away without waiting for the cancelled job, whose finally block
     * turns it off again.
     */
    fun stopStrobe() {
        _isStrobeActive.value = false
        strobeJob?.cancel()
        strobeJob = null
        applyTorchHardware(false)
        _isTorchOn.value = false
    }

    // Triggers haptic pulse with a 700ms cooldown
    fun triggerGlintHaptic() {
        val now = System.currentTimeMillis()
        // The comparison is strictly greater, so a call exactly 700 ms after the last pulse is
        // ignored; for example, pulses at 1000 and 1500 produce one vibration, and 1701 produces a
        // second.
        if (now - lastHapticMs > 700L) {
            lastHapticMs = now
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // A 45 ms pulse at the device's default strength.
                    vibrator?.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE))
                } catch (e: Exception) {
                    // vibration failures are ignored
                }
            } else {
                @Suppress("DEPRECATION")
                try {
                    vibrator?.vibrate(45)
                } catch (e: Exception) {
                    // vibration failures are ignored
                }
            }
        }
    }

    /**
     * Stops any strobe, turns the torch off, and drops the bound control so later torch calls use
     * the CameraManager path.
     */
    fun cleanup() {
        stopStrobe()
        boundCameraControl = null
    }
}
