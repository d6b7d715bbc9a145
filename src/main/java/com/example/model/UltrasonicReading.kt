/*
 * Holds one audio analysis result: peak frequency and level, beacon and GSM-burst flags, and a
 * confidence value.
 */
package com.example.model

data class UltrasonicReading(
    val peakFrequencyHz: Float,
    val peakAmplitudeDb: Float,
    val isUltrasonicBeacon: Boolean,
    val isGsmBurstDetected: Boolean,
    val confidence: Float,
    val timestamp: Long = System.currentTimeMillis()
)
