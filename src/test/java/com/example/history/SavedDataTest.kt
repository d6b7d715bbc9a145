/*
 * Exercises CounterSurvRepository over the database from AppDatabase.getDatabase. It checks round
 * trips, ordering, delete, replace on the same id and clear, while two collectors mirror the live
 * session and signal lists. Each collector copies emissions into a MutableStateFlow where null
 * means nothing has arrived yet, and the test waits on those with first. Because the database may
 * already hold rows, every check filters to the ids this test saved.
 */
package com.example.history

import com.example.data.AppDatabase
import com.example.data.AppDatabase_Impl
import com.example.data.CounterSurvRepository
import com.example.data.DetectedSignalEntity
import com.example.data.ScanSessionEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 21: sessions and signals saved through AppDatabase_Impl and CounterSurvDao_Impl, seen by live lists. */
@RunWith(RobolectricTestRunner::class)
class SavedDataTest {
    /**
     * Every column holds a non-default value, so the equality check below covers the round trip of
     * each column.
     */
    private fun session(name: String, time: Long) = ScanSessionEntity(
        timestamp = time, sessionName = name, threatLevel = "MEDIUM", compositeThreatScore = 42,
        trackersDetected = 2, camerasDetected = 1, magneticAnomalyMaxDelta = 27.5f,
        ultrasonicDetected = true, summaryNotes = "Magnetic spike; ultrasonic beacon"
    )

    /**
     * With the default id of 0, a save gets a new id; passing an existing id targets that row.
     */
    private fun signal(id: Long = 0, details: String) = DetectedSignalEntity(
        id = id, timestamp = 1234L, signalType = "BLE", identifier = "AA:BB:CC:DD:EE:01", displayName = "AirTag",
        vendor = "Apple", rssiOrValue = -61.5f, threatScore = 80, deviceType = "AIRTAG", details = details,
        locationTag = "Suite 4"
    )

    @Test
    fun savesDeletesAndClearsWhileTheLiveListsFollow() = runBlocking {
        val db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
        assertTrue(db is AppDatabase_Impl)
        val repo = CounterSurvRepository(db.counterSurvDao())
        val sessions = MutableStateFlow<List<ScanSessionEntity>?>(null)
        val signals = MutableStateFlow<List<DetectedSignalEntity>?>(null)
        // The collectors run on Dispatchers.Default, off runBlocking's own thread, and only end
        // when cancelChildren runs.
        launch(Dispatchers.Default) { repo.allScanSessions.collect { sessions.value = it } }
        launch(Dispatchers.Default) { repo.allDetectedSignals.collect { signals.value = it } }
        // Bounds every wait at 20 s, so a missing emission fails the test instead of hanging it.
        withTimeout(20_000) {
            val older = repo.saveSession(session("Older", 1_000L))
            val newer = repo.saveSession(session("Newer", 2_000L))
            val mine = sessions.first { list -> list != null && list.count { it.id == older || it.id == newer } == 2 }!!
                .filter { it.id == older || it.id == newer }
            // Every column comes back as saved, newest first.
            assertEquals(listOf(session("Newer", 2_000L).copy(id = newer), session("Older", 1_000L).copy(id = older)), mine)

            repo.deleteSession(older)
            // Waits for an emission without the deleted id, then checks that the other session
            // survived.
            val left = sessions.first { list -> list != null && list.none { it.id == older } }!!
            assertTrue(left.any { it.id == newer })

            val id = repo.saveSignal(signal(details = "first"))
            // Saving under the same id replaces the row.
            assertEquals(id, repo.saveSignal(signal(id, "second")))
            // Exactly one row has that id, and it holds the second details.
            assertEquals(listOf(signal(id, "second")), signals.first { list -> list != null && list.any { it.id == id && it.details == "second" } }!!.filter { it.id == id })

            // The live list holds every saved signal, however many.
            repeat(100) { repo.saveSignal(signal(details = "older $it").copy(timestamp = 1L)) }
            // Counted from a single direct read of the flow rather than through the collector.
            assertEquals(100, repo.allDetectedSignals.first().count { it.details.startsWith("older") })

            repo.clearSignals()
            // Once the signals are empty, the sessions are checked to be untouched by
            // clearSignals.
            signals.first { it != null && it.isEmpty() }
            assertTrue(sessions.value!!.any { it.id == newer })
        }
        // The two collectors never finish on their own, and runBlocking would wait on them
        // forever, so they are cancelled.
        coroutineContext.cancelChildren()
    }
}
