/*
 * Three-axis magnetic sample compared with a baseline; the timestamp defaults to creation time in
 * milliseconds.
 */
package com.example.model

data class MagneticReading(
    val x: Float,
    val y: Float,
    val z: Float,
    val magnitude: Float,
    val baselineMagnitude: Float,
    val delta: Float,
    val isAnomaly: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
