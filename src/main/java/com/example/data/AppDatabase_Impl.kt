/*
 * Room implementation of AppDatabase: it creates, drops and validates the detected_signals and
 * scan_sessions tables, tracks writes to both, and hands out one lazily built CounterSurvDao. Room
 * calls createOpenDelegate when it opens the file. createAllTables runs for a new file,
 * onValidateSchema checks an existing or migrated file, and onOpen follows. Room compares the
 * identity hash stored in room_master_table with the delegate's hash to tell whether the schema
 * has changed.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first counterSurvDao call and then reused; lazy's default synchronized mode gives
   * concurrent callers the same instance.
   */
  private val _counterSurvDao: Lazy<CounterSurvDao> = lazy {
    CounterSurvDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must match @Database(version = 1) in AppDatabase; the two strings are the identity
    // and legacy identity hashes that Room checks against the stored value.
    return object : RoomOpenDelegate(1,
        "90840f5c9eae17c01e9959c96e8b961e", "6274c7f848b5820d71e79b1ac27d565e") {
      /**
       * Runs only when the database file is new. These column types and NOT NULL flags must agree
       * with onValidateSchema, or the next open fails validation.
       */
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `detected_signals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `signalType` TEXT NOT NULL, `identifier` TEXT NOT NULL, `displayName` TEXT NOT NULL, `vendor` TEXT NOT NULL, `rssiOrValue` REAL NOT NULL, `threatScore` INTEGER NOT NULL, `deviceType` TEXT NOT NULL, `details` TEXT NOT NULL, `locationTag` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `sessionName` TEXT NOT NULL, `threatLevel` TEXT NOT NULL, `compositeThreatScore` INTEGER NOT NULL, `trackersDetected` INTEGER NOT NULL, `camerasDetected` INTEGER NOT NULL, `magneticAnomalyMaxDelta` REAL NOT NULL, `ultrasonicDetected` INTEGER NOT NULL, `summaryNotes` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Writes the same identity hash that was passed to the delegate, so later opens recognise
        // this schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '90840f5c9eae17c01e9959c96e8b961e')")
      }

      /**
       * Drops only the two entity tables; room_master_table stays, and createAllTables overwrites
       * its hash row with INSERT OR REPLACE.
       */
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `detected_signals`")
        connection.execSQL("DROP TABLE IF EXISTS `scan_sessions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on each open, so Flow queries over these tables emit again
        // after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * Builds the expected TableInfo for each table from the entity definitions and compares it
       * with what TableInfo.read finds in the file. The first mismatch returns false with an
       * Expected/Found message, and detected_signals is checked before scan_sessions.
       */
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsDetectedSignals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are column name, declared type, not-null flag, primary-key position (1 for id,
        // 0 for every other column), default value and origin. All eleven columns are non-null
        // with no default.
        _columnsDetectedSignals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("signalType", TableInfo.Column("signalType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("identifier", TableInfo.Column("identifier", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("vendor", TableInfo.Column("vendor", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("rssiOrValue", TableInfo.Column("rssiOrValue", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("threatScore", TableInfo.Column("threatScore", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("deviceType", TableInfo.Column("deviceType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("details", TableInfo.Column("details", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectedSignals.put("locationTag", TableInfo.Column("locationTag", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because the entity declares no foreign keys and no indices.
        val _foreignKeysDetectedSignals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDetectedSignals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDetectedSignals: TableInfo = TableInfo("detected_signals",
            _columnsDetectedSignals, _foreignKeysDetectedSignals, _indicesDetectedSignals)
        val _existingDetectedSignals: TableInfo = TableInfo.read(connection, "detected_signals")
        // For example, a file whose rssiOrValue column is INTEGER instead of REAL fails this
        // comparison, and the open is reported as failed with this message.
        if (!_infoDetectedSignals.equals(_existingDetectedSignals)) {
          return ValidationResult(false, """
              |detected_signals(com.example.data.DetectedSignalEntity).
              | Expected:
              |""".trimMargin() + _infoDetectedSignals + """
              |
              | Found:
              |""".trimMargin() + _existingDetectedSignals)
        }
        // The ten scan_sessions columns are checked the same way; every one is NOT NULL, and only
        // id is part of the primary key.
        val _columnsScanSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScanSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("sessionName", TableInfo.Column("sessionName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("threatLevel", TableInfo.Column("threatLevel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("compositeThreatScore", TableInfo.Column("compositeThreatScore",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("trackersDetected", TableInfo.Column("trackersDetected", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("camerasDetected", TableInfo.Column("camerasDetected", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("magneticAnomalyMaxDelta", TableInfo.Column("magneticAnomalyMaxDelta",
            "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("ultrasonicDetected", TableInfo.Column("ultrasonicDetected",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("summaryNotes", TableInfo.Column("summaryNotes", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScanSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScanSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScanSessions: TableInfo = TableInfo("scan_sessions", _columnsScanSessions,
            _foreignKeysScanSessions, _indicesScanSessions)
        val _existingScanSessions: TableInfo = TableInfo.read(connection, "scan_sessions")
        if (!_infoScanSessions.equals(_existingScanSessions)) {
          return ValidationResult(false, """
              |scan_sessions(com.example.data.ScanSessionEntity).
              | Expected:
              |""".trimMargin() + _infoScanSessions + """
              |
              | Found:
              |""".trimMargin() + _existingScanSessions)
        }
        // Reached only when both tables match exactly.
        return ValidationResult(true, null)
      }
    }
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both tables are registered so that observers, such as the DAO's Flow queries, are notified
    // when either one changes; the two empty maps mean there are no shadow tables and no views.
    return InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "detected_signals",
        "scan_sessions")
  }

  public override fun clearAllTables() {
    // Deletes all rows in both tables; false says there are no foreign keys to handle while
    // clearing.
    super.performClear(false, "detected_signals", "scan_sessions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Tells Room which type converter classes the DAO needs, so they can be supplied before the
    // DAO is used.
    return mutableMapOf(CounterSurvDao::class to CounterSurvDao_Impl.getRequiredConverters())
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs exist, because no auto-migrations are declared.
    return mutableSetOf()
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // Returns no migrations, so with fallbackToDestructiveMigration any version change recreates
    // both tables empty.
    return mutableListOf()
  }

  /**
   * Returns the same DAO instance on every call.
   */
  public override fun counterSurvDao(): CounterSurvDao = _counterSurvDao.value
}
