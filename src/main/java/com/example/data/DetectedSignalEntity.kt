/*
 * Defines the Room row for the detected_signals table. An id of 0 makes the DAO insert assign a
 * new id, and timestamp defaults to the millisecond clock at construction. copy() keeps the
 * existing timestamp instead of re-reading the clock.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "detected_signals")
data class DetectedSignalEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val signalType: String,
    val identifier: String,
    val displayName: String,
    val vendor: String,
    val rssiOrValue: Float,
    val threatScore: Int,
    val deviceType: String,
    val details: String,
    val locationTag: String = "Current Space" // You can tag scans with a location name
)
