/*
 * Lists the radar sort choices, each with its displayed label text.
 */
package com.example.ui.screens

enum class BleSortOption(val label: String) {
    SIGNAL("Signal (RSSI)"),
    DISTANCE("Distance"),
    FOLLOWING("Threat Score"),
    RECENT("Most Recent")
}
