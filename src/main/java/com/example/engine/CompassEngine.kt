/*
 * Turns device orientation sensors into a smoothed compass heading, pitch, roll and accuracy,
 * published through StateFlows. start() registers one source in priority order: rotation vector,
 * then geomagnetic rotation vector, then accelerometer plus magnetometer. Each event fills the
 * shared rotationMatrix, and computeOrientation then derives the angles and replaces the telemetry
 * value. The filter state in smoothSin and smoothCos persists across events and across stop and
 * start. The radar mode is independent of the sensors and changes only through toggleRadarMode or
 * setRadarMode.
 */
package com.example.engine

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CompassEngine(context: Context) : SensorEventListener {

    /**
     * If the service is not a SensorManager, `as?` gives null, so every sensor lookup and
     * registration below becomes a no-op through safe calls.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val rotationVectorSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val geomagneticSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
    private val accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private val _telemetry = MutableStateFlow(CompassTelemetry())
    val telemetry: StateFlow<CompassTelemetry> = _telemetry.asStateFlow()

    private val _radarMode = MutableStateFlow(RadarDisplayMode.HEADING_UP)
    val radarMode: StateFlow<RadarDisplayMode> = _radarMode.asStateFlow()

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    // Smoothing factor for the low-pass heading filter
    private val smoothingFactor = 0.18
    /**
     * The filter starts at the unit vector for north. With a steady east target (sin 1, cos 0),
     * one event gives sin 0.18 and cos 0.82, a heading of about 12.4°, so early readings ease in
     * from 0°.
     */
    private var smoothSin = 0.0
    private var smoothCos = 1.0

    /**
     * The 3x3 matrix is shared by both sensor paths and is always written just before
     * computeOrientation reads it.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    /**
     * These flags are never reset, so once both sensors have reported, every later event of either
     * type recomputes using the other sensor's latest reading.
     */
    private var hasAccel = false
    private var hasMag = false

    /**
     * Only checks that a source exists; start() can still fail to register it.
     */
    fun isSupported(): Boolean {
        return rotationVectorSensor != null || 
               geomagneticSensor != null || 
               (accelerometerSensor != null && magnetometerSensor != null)
    }

    fun start() {
        // This guard stops a repeated start() from registering the listener twice.
        if (_isListening.value) return
        sensorManager?.let {
            var success = false
            // Priority 1: TYPE_ROTATION_VECTOR
            rotationVectorSensor?.let { s ->
                success = it.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME)
            }
            // Priority 2: TYPE_GEOMAGNETIC_ROTATION_VECTOR
            if (!success) {
                // This is tried only when the rotation vector sensor is absent or refused
                // registration.
                geomagneticSensor?.let { s ->
                    success = it.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME)
                }
            }
            // Priority 3: Accelerometer + Magnetometer (manual calculation)
            if (!success) {
                // A missing sensor counts as failure through `?: false`. Both registrations are
                // attempted even if the first fails.
                val accRegistered = accelerometerSensor?.let { s -> it.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME) } ?: false
                val magRegistered = magnetometerSensor?.let { s -> it.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME) } ?: false
                success = accRegistered && magRegistered
            }
            _isListening.value = success
            if (!success) {
                // A sensor that did register is let go; stop() returns early while not listening.
                it.unregisterListener(this)
                // copy() keeps the last heading values and marks only the source as unavailable.
                _telemetry.value = _telemetry.value.copy(isAvailable = false)
            }
        }
    }

    fun stop() {
        if (!_isListening.value) return
        // Removes this listener from every sensor it was registered on, whichever priority path
        // start() took.
        sensorManager?.unregisterListener(this)
        _isListening.value = false
    }

    fun toggleRadarMode() {
        _radarMode.value = if (_radarMode.value == RadarDisplayMode.HEADING_UP) {
            RadarDisplayMode.NORTH_UP
        } else {
            RadarDisplayMode.HEADING_UP
        }
    }

    fun setRadarMode(mode: RadarDisplayMode) {
        _radarMode.value = mode
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Null events are ignored.
        event ?: return
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                computeOrientation(event.accuracy)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // Only the first three components are copied, so the reading stays in this
                // engine's own buffer until the partner sensor's event arrives.
                System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
                hasAccel = true
                if (hasMag) {
                    // The accuracy passed on is that of the triggering event only.
                    computeOrientationFromAccelMag(event.accuracy)
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
                hasMag = true
                if (hasAccel) {
                    computeOrientationFromAccelMag(event.accuracy)
                }
            }
        }
    }

    private fun computeOrientationFromAccelMag(sensorAccuracy: Int) {
        // getRotationMatrix returns false when it cannot build a matrix. The reading is then
        // dropped, and telemetry keeps its previous value.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)) {
            computeOrientation(sensorAccuracy)
        }
    }

    private fun computeOrientation(sensorAccuracy: Int) {
        // Fills azimuth, pitch and roll in radians, with azimuth ranging from -π to π.
        SensorManager.getOrientation(rotationMatrix, orientationAngles)
        
        // Azimuth in radians
        val azimuthRad = orientationAngles[0].toDouble()
        // Shifts -180..180 into 0..360. For example, -90° becomes 270 % 360 = 270, and 45° becomes
        // 405 % 360 = 45.
        val rawHeading = ((Math.toDegrees(azimuthRad) + 360) % 360).toFloat()
        
        // Pitch & Roll
        val pitch = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()

        // Low-pass filter (smoothing) using sine and cosine components to prevent 350 -> 10 jump
        val targetSin = Math.sin(azimuthRad)
        val targetCos = Math.cos(azimuthRad)

        // This is an exponential moving average with 18% weight on the new direction vector. The
        // averaged vector may shrink below unit length, but atan2 uses only its direction.
        smoothSin = (1.0 - smoothingFactor) * smoothSin + smoothingFactor * targetSin
        smoothCos = (1.0 - smoothingFactor) * smoothCos + smoothingFactor * targetCos

        val smoothAzimuthRad = Math.atan2(smoothSin, smoothCos)
        val smoothHeadingDegrees = ((Math.toDegrees(smoothAzimuthRad) + 360) % 360).toFloat()

        // Any accuracy constant other than high, medium or low falls to UNRELIABLE.
        val accuracyLevel = when (sensorAccuracy) {
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> CompassAccuracy.HIGH
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> CompassAccuracy.MEDIUM
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> CompassAccuracy.LOW
            else -> CompassAccuracy.UNRELIABLE
        }

        val cardinal = getCardinalDirection(smoothHeadingDegrees)

        // A fresh value replaces the old one. The raw and smoothed headings are both kept, and the
        // cardinal label follows the smoothed heading.
        _telemetry.value = CompassTelemetry(
            heading = rawHeading,
            smoothHeading = smoothHeadingDegrees,
            cardinal = cardinal,
            accuracy = accuracyLevel,
            pitch = pitch,
            roll = roll,
            isAvailable = true
        )
    }

    private fun getCardinalDirection(deg: Float): String {
        val directions = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
        // The 16 sectors are 22.5° wide and offset by 11.25° so each is centred on its direction.
        // For example, 350 gives 361.25 % 360 / 22.5 = 0.06, index 0 ("N"), and 30 gives 41.25 /
        // 22.5 = 1.83, index 1 ("NNE").
        val index = (((deg + 11.25f) % 360f) / 22.5f).toInt().coerceIn(0, 15)
        return directions[index]
    }

    /**
     * The sensor argument is ignored, so an accuracy change from any registered sensor overwrites
     * the field until the next onSensorChanged replaces it.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        val accuracyLevel = when (accuracy) {
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> CompassAccuracy.HIGH
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> CompassAccuracy.MEDIUM
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> CompassAccuracy.LOW
            SensorManager.SENSOR_STATUS_UNRELIABLE -> CompassAccuracy.UNRELIABLE
            else -> CompassAccuracy.UNRELIABLE
        }
        // Only the accuracy field changes; heading and angles keep their last values.
        _telemetry.value = _telemetry.value.copy(accuracy = accuracyLevel)
    }
}
