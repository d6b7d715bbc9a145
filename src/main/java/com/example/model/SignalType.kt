/*
 * Enumerates five signal sources, each with a human-readable display label.
 */
package com.example.model

enum class SignalType(val label: String) {
    BLE("Bluetooth LE"),
    WIFI("Wi-Fi Network"),
    MAGNETIC("Magnetic Field"),
    OPTICAL("Optical Glint"),
    ULTRASONIC("Ultrasonic / Audio")
}
