package com.example.model

/**
 * Snapshot of one combined threat assessment; only the timestamp has a default, set to
 * construction time in epoch milliseconds.
 */
data class MultiSignalThreatReport(
    val timestamp: Long = System.currentTimeMillis(),
    val overallThreatLevel: ThreatLevel,
    val compositeThreatScore: Int,
    val detectedTrackersCount: Int,
    val detectedCamerasCount: Int,
    val magneticAnomalyDetected: Boolean,
    val ultrasonicDetected: Boolean,
    val contributingFactors: List<String>,
    val recommendedActions: List<String>
)
