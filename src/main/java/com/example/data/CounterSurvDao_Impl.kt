/*
 * Stores and reads two tables, detected_signals and scan_sessions, through Room. Inserts go
 * through two prebuilt adapters whose INSERT OR REPLACE statements turn an id of 0 into a fresh
 * row id. Reads return Flows that rerun their SELECT when the table they observe changes. Deletes
 * prepare a one-off statement and run it inside a suspending write. Every statement is prepared,
 * stepped and then closed in a finally block on the connection Room hands to the block.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
)
public class CounterSurvDao_Impl(
  __db: RoomDatabase,
) : CounterSurvDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each insertSignal call, so the SQL text is created only once
   * per DAO instance.
   */
  private val __insertAdapterOfDetectedSignalEntity: EntityInsertAdapter<DetectedSignalEntity>

  private val __insertAdapterOfScanSessionEntity: EntityInsertAdapter<ScanSessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDetectedSignalEntity = object : EntityInsertAdapter<DetectedSignalEntity>() {
      // The nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a new row id. For example, an
      // entity with id 0 might be stored as row 7, while an entity with id 7 replaces the existing
      // row 7 because of OR REPLACE.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `detected_signals` (`id`,`timestamp`,`signalType`,`identifier`,`displayName`,`vendor`,`rssiOrValue`,`threatScore`,`deviceType`,`details`,`locationTag`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // The bind indexes start at 1 and must follow the column order in createQuery. Adding or
      // moving a column means changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: DetectedSignalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.signalType)
        statement.bindText(4, entity.identifier)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.vendor)
        // The Float is widened to Double for binding. getAllDetectedSignals narrows it back with
        // toFloat(), so the value read back can differ from the stored double only by float
        // precision.
        statement.bindDouble(7, entity.rssiOrValue.toDouble())
        statement.bindLong(8, entity.threatScore.toLong())
        statement.bindText(9, entity.deviceType)
        statement.bindText(10, entity.details)
        statement.bindText(11, entity.locationTag)
      }
    }
    this.__insertAdapterOfScanSessionEntity = object : EntityInsertAdapter<ScanSessionEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `scan_sessions` (`id`,`timestamp`,`sessionName`,`threatLevel`,`compositeThreatScore`,`trackersDetected`,`camerasDetected`,`magneticAnomalyMaxDelta`,`ultrasonicDetected`,`summaryNotes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ScanSessionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.sessionName)
        statement.bindText(4, entity.threatLevel)
        statement.bindLong(5, entity.compositeThreatScore.toLong())
        statement.bindLong(6, entity.trackersDetected.toLong())
        statement.bindLong(7, entity.camerasDetected.toLong())
        statement.bindDouble(8, entity.magneticAnomalyMaxDelta.toDouble())
        // The Boolean is stored as 1 or 0. getAllScanSessions treats any nonzero value as true
        // when it reads the row back.
        statement.bindLong(9, if (entity.ultrasonicDetected) 1L else 0L)
        statement.bindText(10, entity.summaryNotes)
      }
    }
  }

  /**
   * The false and true flags ask for a writable connection inside a transaction. The returned Long
   * is the row id of the row written, which is a newly assigned id when the entity's id was 0.
   */
  public override suspend fun insertSignal(signal: DetectedSignalEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDetectedSignalEntity.insertAndReturnId(_connection, signal)
  }

  public override suspend fun insertSession(session: ScanSessionEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScanSessionEntity.insertAndReturnId(_connection, session)
  }

  public override fun getAllDetectedSignals(): Flow<List<DetectedSignalEntity>> {
    val _sql: String = "SELECT * FROM detected_signals ORDER BY timestamp DESC"
    // Emits the whole list once on collection, then again after each change to detected_signals;
    // changes to other tables do not re-query. Rows come newest first by timestamp.
    return createFlow(__db, false, arrayOf("detected_signals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once, before the loop, so the column order of SELECT *
        // does not matter. A missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSignalType: Int = getColumnIndexOrThrow(_stmt, "signalType")
        val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "identifier")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfRssiOrValue: Int = getColumnIndexOrThrow(_stmt, "rssiOrValue")
        val _columnIndexOfThreatScore: Int = getColumnIndexOrThrow(_stmt, "threatScore")
        val _columnIndexOfDeviceType: Int = getColumnIndexOrThrow(_stmt, "deviceType")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfLocationTag: Int = getColumnIndexOrThrow(_stmt, "locationTag")
        val _result: MutableList<DetectedSignalEntity> = mutableListOf()
        // step() returns false once the rows run out, so an empty table yields an empty list
        // rather than null.
        while (_stmt.step()) {
          val _item: DetectedSignalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSignalType: String
          _tmpSignalType = _stmt.getText(_columnIndexOfSignalType)
          val _tmpIdentifier: String
          _tmpIdentifier = _stmt.getText(_columnIndexOfIdentifier)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpVendor: String
          _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          val _tmpRssiOrValue: Float
          _tmpRssiOrValue = _stmt.getDouble(_columnIndexOfRssiOrValue).toFloat()
          val _tmpThreatScore: Int
          // Long.toInt() keeps only the low 32 bits, so a stored value outside the Int range would
          // come back wrapped.
          _tmpThreatScore = _stmt.getLong(_columnIndexOfThreatScore).toInt()
          val _tmpDeviceType: String
          _tmpDeviceType = _stmt.getText(_columnIndexOfDeviceType)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpLocationTag: String
          _tmpLocationTag = _stmt.getText(_columnIndexOfLocationTag)
          // Arguments are positional and must match DetectedSignalEntity's constructor order. Any
          // change to the data class's parameters has to be mirrored here.
          _item = DetectedSignalEntity(_tmpId,_tmpTimestamp,_tmpSignalType,_tmpIdentifier,_tmpDisplayName,_tmpVendor,_tmpRssiOrValue,_tmpThreatScore,_tmpDeviceType,_tmpDetails,_tmpLocationTag)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws
        // partway through.
        _stmt.close()
      }
    }
  }

  public override fun getAllScanSessions(): Flow<List<ScanSessionEntity>> {
    // Every session is loaded on each change.
    val _sql: String = "SELECT * FROM scan_sessions ORDER BY timestamp DESC"
    // Only scan_sessions is observed, so writes to detected_signals never cause this Flow to emit.
    return createFlow(__db, false, arrayOf("scan_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSessionName: Int = getColumnIndexOrThrow(_stmt, "sessionName")
        val _columnIndexOfThreatLevel: Int = getColumnIndexOrThrow(_stmt, "threatLevel")
        val _columnIndexOfCompositeThreatScore: Int = getColumnIndexOrThrow(_stmt, "compositeThreatScore")
        val _columnIndexOfTrackersDetected: Int = getColumnIndexOrThrow(_stmt, "trackersDetected")
        val _columnIndexOfCamerasDetected: Int = getColumnIndexOrThrow(_stmt, "camerasDetected")
        val _columnIndexOfMagneticAnomalyMaxDelta: Int = getColumnIndexOrThrow(_stmt,
            "magneticAnomalyMaxDelta")
        val _columnIndexOfUltrasonicDetected: Int = getColumnIndexOrThrow(_stmt, "ultrasonicDetected")
        val _columnIndexOfSummaryNotes: Int = getColumnIndexOrThrow(_stmt, "summaryNotes")
        val _result: MutableList<ScanSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScanSessionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSessionName: String
          _tmpSessionName = _stmt.getText(_columnIndexOfSessionName)
          val _tmpThreatLevel: String
          _tmpThreatLevel = _stmt.getText(_columnIndexOfThreatLevel)
          val _tmpCompositeThreatScore: Int
          _tmpCompositeThreatScore = _stmt.getLong(_columnIndexOfCompositeThreatScore).toInt()
          val _tmpTrackersDetected: Int
          _tmpTrackersDetected = _stmt.getLong(_columnIndexOfTrackersDetected).toInt()
          val _tmpCamerasDetected: Int
          _tmpCamerasDetected = _stmt.getLong(_columnIndexOfCamerasDetected).toInt()
          val _tmpMagneticAnomalyMaxDelta: Float
          _tmpMagneticAnomalyMaxDelta = _stmt.getDouble(_columnIndexOfMagneticAnomalyMaxDelta).toFloat()
          val _tmpUltrasonicDetected: Boolean
          // Any nonzero stored value maps to true, not just 1.
          _tmpUltrasonicDetected = _stmt.getLong(_columnIndexOfUltrasonicDetected).toInt() != 0
          val _tmpSummaryNotes: String
          _tmpSummaryNotes = _stmt.getText(_columnIndexOfSummaryNotes)
          // Positional arguments here must follow ScanSessionEntity's constructor order, just as
          // in the signals query.
          _item = ScanSessionEntity(_tmpId,_tmpTimestamp,_tmpSessionName,_tmpThreatLevel,_tmpCompositeThreatScore,_tmpTrackersDetected,_tmpCamerasDetected,_tmpMagneticAnomalyMaxDelta,_tmpUltrasonicDetected,_tmpSummaryNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * If no row has this id, the DELETE changes nothing and no error is raised.
   */
  public override suspend fun deleteSignalById(id: Long) {
    val _sql: String = "DELETE FROM detected_signals WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        // The single step() runs the DELETE; its Boolean result is ignored because a DELETE
        // produces no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every signal row.
   */
  public override suspend fun clearAllSignals() {
    // There is no WHERE clause, so every row goes. Any collector of getAllDetectedSignals then
    // receives an empty list on its next emission.
    val _sql: String = "DELETE FROM detected_signals"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has the same behaviour as deleteSignalById but targets scan_sessions. Callers learn nothing
   * about whether a matching row existed.
   */
  public override suspend fun deleteSessionById(id: Long) {
    val _sql: String = "DELETE FROM scan_sessions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to a Long, Double or String binding and
     * needs no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
