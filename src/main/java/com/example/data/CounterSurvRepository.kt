/*
 * Forwards each call straight to CounterSurvDao with no caching or transformation. The two Flow
 * properties are obtained once at construction, so every caller gets the same Flow objects, each
 * rerunning its query per collector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class CounterSurvRepository(private val dao: CounterSurvDao) {
    val allDetectedSignals: Flow<List<DetectedSignalEntity>> = dao.getAllDetectedSignals()
    val allScanSessions: Flow<List<ScanSessionEntity>> = dao.getAllScanSessions()

    /**
     * Returns the row id from the insert, which is a new id when signal.id was 0.
     */
    suspend fun saveSignal(signal: DetectedSignalEntity): Long = dao.insertSignal(signal)
    suspend fun deleteSignal(id: Long) = dao.deleteSignalById(id)
    suspend fun clearSignals() = dao.clearAllSignals()

    suspend fun saveSession(session: ScanSessionEntity): Long = dao.insertSession(session)
    suspend fun deleteSession(id: Long) = dao.deleteSessionById(id)
}
