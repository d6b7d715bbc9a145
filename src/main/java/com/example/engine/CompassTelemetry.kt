package com.example.engine

/**
 * Defaults describe an available, north-facing compass before any sensor reading arrives.
 */
data class CompassTelemetry(
    val heading: Float = 0f,           // Azimuth in degrees (0..360)
    val smoothHeading: Float = 0f,     // Smoothed/Filtered Azimuth in degrees
    val cardinal: String = "N",         // N, NNE, NE, ENE, E, etc.
    val accuracy: CompassAccuracy = CompassAccuracy.HIGH,
    val pitch: Float = 0f,
    val roll: Float = 0f,
    val isAvailable: Boolean = true
)
