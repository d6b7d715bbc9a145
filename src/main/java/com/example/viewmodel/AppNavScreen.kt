/*
 * Lists the app's navigable screens, each constant holding a readable title string, with
 * declaration order fixing its ordinal.
 */
package com.example.viewmodel

enum class AppNavScreen(val title: String) {
    DASHBOARD("Master HUD"),
    BLE_RADAR("BLE Tracker"),
    WIFI_CAMERA("Wi-Fi Cam"),
    OPTICAL_LENS("Optical / IR"),
    MAGNETOMETER("EMF Sensor"),
    ULTRASONIC("Ultrasonic"),
    SWEEP_WIZARD("Room Sweep"),
    THREAT_HISTORY("Threat Logs"),
    COUNTER_INTEL("Limits & Intel")
}
