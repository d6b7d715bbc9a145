/*
 * Checks BleTrackerEngine's fixed rules and its scan gate under Robolectric. The classification
 * tests build raw advertisement bytes with BleAdverts and expect a DeviceType. The distance and
 * following-score tests pass RSSI values and dwell times straight to the engine's static
 * functions. The last test drives an engine instance against shadowed Bluetooth state and reads
 * its isScanning flow.
 */
package com.example.ble

import com.example.ble.BleAdverts.manufacturer
import com.example.ble.BleAdverts.record
import com.example.ble.BleAdverts.serviceData
import com.example.ble.BleAdverts.serviceUuid
import com.example.engine.BleTrackerEngine
import com.example.model.DeviceType
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleTrackerRulesTest {
    /**
     * Wraps the given structures into one record, so classify() with no arguments tests an empty
     * record; a null record is tested by calling the engine directly.
     */
    private fun classify(vararg structures: ByteArray) = BleTrackerEngine.classify(record(*structures))

    @Test
    fun classifiesByManufacturerDataAndServiceUuids() {
        // A manufacturer structure under company 0x004C is decided by the byte after it: 0x12
        // gives AIRTAG, while 0x10 under the same company stays UNKNOWN_BLE.
        assertEquals(DeviceType.AIRTAG, classify(manufacturer(0x004C, 0x12, 0x19)))
        // Other Apple Continuity messages (here Nearby Info) are no Find My tag.
        assertEquals(DeviceType.UNKNOWN_BLE, classify(manufacturer(0x004C, 0x10, 0x05)))
        // Several types have more than one route: AIRTAG and META_GLASSES by a 16-bit service UUID
        // or by manufacturer data, and SMARTTAG by UUID 0xFD5A or company 0x0075.
        assertEquals(DeviceType.AIRTAG, classify(serviceUuid(0xFD44)))
        assertEquals(DeviceType.SMARTTAG, classify(serviceUuid(0xFD5A)))
        assertEquals(DeviceType.SMARTTAG, classify(manufacturer(0x0075, 0x42)))
        assertEquals(DeviceType.TILE, classify(serviceUuid(0xFEED)))
        assertEquals(DeviceType.CHIPOLO, classify(serviceUuid(0xFE33)))
        // Service data under 0xFEAA is told apart by its first byte: 0x41 gives GOOGLE_TRACKER and
        // 0x10 does not.
        assertEquals(DeviceType.GOOGLE_TRACKER, classify(serviceData(0xFEAA, 0x41, 0x00)))
        // An Eddystone URL frame is an ordinary beacon.
        assertEquals(DeviceType.UNKNOWN_BLE, classify(serviceData(0xFEAA, 0x10, 0x00)))
        assertEquals(DeviceType.META_GLASSES, classify(manufacturer(0x01AB, 0x01)))
        assertEquals(DeviceType.META_GLASSES, classify(serviceUuid(0xFD5F)))
        assertEquals(DeviceType.UNKNOWN_BLE, classify())
        assertEquals(DeviceType.UNKNOWN_BLE, BleTrackerEngine.classify(null))
    }

    @Test
    fun distanceFollowsLogDistancePathLoss() {
        // The expected values fit 10^((-59 - rssi) / 20) rounded to one decimal: -59 dBm is 1 m,
        // and every 20 dB weaker is ten times as far. For example, -69 gives 3.162, expected as
        // 3.2.
        assertEquals(1.0f, BleTrackerEngine.estimateDistance(-59))
        assertEquals(10.0f, BleTrackerEngine.estimateDistance(-79))
        assertEquals(0.1f, BleTrackerEngine.estimateDistance(-39))
        assertEquals(3.2f, BleTrackerEngine.estimateDistance(-69))
    }

    /**
     * Dwell is in milliseconds: 30 000 ms is 6 points, and 600 000 ms would be 120, cut to the cap
     * of 60, so the steady case totals exactly 100. In the jumpy case dwell is zero, so all 8
     * points come from steadiness.
     */
    @Test
    fun followingScoreWeighsDwellAndSteadinessNearby() {
        // Under three samples only dwell counts: one point per 5 s.
        assertEquals(6, BleTrackerEngine.followingScore(30_000, listOf(-60, -60)))
        // Dwell is capped at 60 points (five minutes).
        assertEquals(60, BleTrackerEngine.followingScore(3_600_000, listOf(-60)))
        // A steady near signal adds the full 40.
        assertEquals(100, BleTrackerEngine.followingScore(600_000, listOf(-60, -61, -60, -59)))
        // A jumpy signal adds less: spread 10 dB gives 8.
        assertEquals(8, BleTrackerEngine.followingScore(0, listOf(-50, -70, -50, -70)))
        // Far away (mean below -80 dBm) neither dwell nor steadiness counts, however long it is seen.
        assertEquals(0, BleTrackerEngine.followingScore(3_600_000, listOf(-90, -90, -90)))
        // A single far sample also scores 0, although ten minutes of dwell alone would reach the
        // cap.
        assertEquals(0, BleTrackerEngine.followingScore(600_000, listOf(-95)))
    }

    @Test
    fun scanNeedsThePermissionAndAnEnabledAdapter() {
        // Tries each blocker alone before the passing case: first the adapter is on without the
        // permission, then the permission is granted with the adapter off. Only with both does
        // startScan set isScanning.
        val app = ApplicationProvider.getApplicationContext<Application>()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        val engine = BleTrackerEngine(app)
        adapter.setEnabled(true)
        engine.startScan()
        assertFalse(engine.isScanning.value)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        adapter.setEnabled(false)
        engine.startScan()
        assertFalse(engine.isScanning.value)

        adapter.setEnabled(true)
        engine.startScan()
        assertTrue(engine.isScanning.value)
        // The shadowed LE scanner holds exactly one running scan, so startScan registered a scan
        // with the system scanner and did not only set the flag.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.size)
    }
}
