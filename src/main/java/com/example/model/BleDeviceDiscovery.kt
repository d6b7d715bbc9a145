/*
 * Holds one observed BLE device's signal, distance estimate, classification and sighting history.
 */
package com.example.model

/**
 * rawPayloadHex may be omitted because it defaults to empty.
 */
data class BleDeviceDiscovery(
    val macAddress: String,
    val name: String?,
    val rssi: Int,
    val distanceMeters: Float,
    val deviceType: DeviceType,
    val manufacturerId: Int?,
    val manufacturerName: String,
    val firstSeen: Long,
    val lastSeen: Long,
    val detectionCount: Int,
    val followingScore: Int,
    val rawPayloadHex: String = ""
)
