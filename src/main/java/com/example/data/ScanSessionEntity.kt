package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table of scan sessions; id 0 lets Room assign the next key on insert.
 */
@Entity(tableName = "scan_sessions")
data class ScanSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val sessionName: String,
    val threatLevel: String,
    val compositeThreatScore: Int,
    val trackersDetected: Int,
    val camerasDetected: Int,
    val magneticAnomalyMaxDelta: Float,
    val ultrasonicDetected: Boolean,
    val summaryNotes: String
)
