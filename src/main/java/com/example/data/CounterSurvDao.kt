/*
 * Room queries for both tables: the list reads return Flows ordered newest timestamp first, which
 * emit again when their table changes. Inserts and deletes are suspend calls, so they must run
 * inside a coroutine.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CounterSurvDao {
    @Query("SELECT * FROM detected_signals ORDER BY timestamp DESC")
    fun getAllDetectedSignals(): Flow<List<DetectedSignalEntity>>

    /**
     * REPLACE overwrites the row when the id already exists; the returned Long is the inserted row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSignal(signal: DetectedSignalEntity): Long

    @Query("DELETE FROM detected_signals WHERE id = :id")
    suspend fun deleteSignalById(id: Long)

    /**
     * Removes every signal row but leaves scan_sessions untouched.
     */
    @Query("DELETE FROM detected_signals")
    suspend fun clearAllSignals()

    @Query("SELECT * FROM scan_sessions ORDER BY timestamp DESC")
    fun getAllScanSessions(): Flow<List<ScanSessionEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: ScanSessionEntity): Long

    @Query("DELETE FROM scan_sessions WHERE id = :id")
    suspend fun deleteSessionById(id: Long)
}
