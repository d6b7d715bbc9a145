/*
 * Lists the categories of detected emitters, each carrying a readable label and a vendor or source
 * description.
 */
package com.example.model

/**
 * Both strings are fixed for each constant and are set only here.
 */
enum class DeviceType(val displayName: String, val vendor: String) {
    AIRTAG("Apple AirTag / Find My", "Apple Inc."),
    SMARTTAG("Samsung Galaxy SmartTag", "Samsung Electronics"),
    TILE("Tile Tracker", "Tile Inc."),
    CHIPOLO("Chipolo ONE/CARD", "Chipolo"),
    META_GLASSES("Ray-Ban Meta Smart Glasses", "Meta Platforms"),
    GOOGLE_TRACKER("Google Find My Device Tracker", "Google LLC"),
    GENERIC_TRACKER("Unidentified BLE Tracker Beacon", "Generic Beacon"),
    UNKNOWN_BLE("Unknown BLE Peripheral", "Unknown"),
    /**
     * From here down, the categories cover non-BLE sources: network, magnetic, acoustic and
     * cellular.
     */
    IP_CAMERA("Network Surveillance Camera", "IP Cam Vendor"),
    ROGUE_AP("Suspicious / Rogue Wi-Fi Access Point", "Wi-Fi AP"),
    MAGNETIC_EMITTER("Concealed Electronic Core / Speaker", "Electro-magnetic"),
    ULTRASONIC_BEACON("High-Frequency Audio Beacon", "Acoustic Beacon"),
    GSM_BURST("GSM Cellular RF Burst Transmitter", "Cellular RF")
}
