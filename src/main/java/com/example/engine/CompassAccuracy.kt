/*
 * Compass reliability levels, each carrying a user-facing label.
 */
package com.example.engine

enum class CompassAccuracy(val label: String) {
    HIGH("High Accuracy"),
    MEDIUM("Medium Accuracy"),
    LOW("Low - Wave in 8 pattern"),
    UNRELIABLE("Unreliable Sensor")
}
