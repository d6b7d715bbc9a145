/*
 * Connection states of a camera stream, each with the label text shown for that state.
 */
package com.example.engine

enum class StreamStatus(val label: String) {
    IDLE("Idle"),
    CONNECTING("Connecting to IP camera feed..."),
    LIVE_STREAMING("LIVE FEED ACTIVE"),
    ERROR("Stream Connection Failed / Offline"),
    AUTH_REQUIRED("Authentication Required (Credentials Needed)")
}
