/*
 * Two radar orientation choices, each with a short label and a description of how the display
 * turns.
 */
package com.example.engine

enum class RadarDisplayMode(val label: String, val description: String) {
    HEADING_UP("HEADING-UP", "Radar rotates with device. Top of screen is where phone points."),
    NORTH_UP("NORTH-UP", "North stays at 12 o'clock. Heading needle shows device aim.")
}
