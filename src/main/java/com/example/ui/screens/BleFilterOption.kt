/*
 * Lists the radar filter choices, each with the label text shown for it.
 */
package com.example.ui.screens

enum class BleFilterOption(val label: String) {
    ALL("All Signals"),
    TRACKERS("Trackers Only"),
    HIGH_THREAT("High Threat (>50%)"),
    AIRTAGS("Apple / AirTags"),
    SAMSUNG_TILE("Samsung / Tile"),
    NEARBY("Nearby (<5m)")
}
