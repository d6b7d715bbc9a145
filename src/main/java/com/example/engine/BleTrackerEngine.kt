package com.example.engine

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.example.model.BleDeviceDiscovery
import com.example.model.DeviceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Scans BLE advertisements through the platform's BluetoothLeScanner and keeps one classified
 * BleDeviceDiscovery per address.
 */
class BleTrackerEngine(private val context: Context) {
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    private val _discoveredDevices = MutableStateFlow<List<BleDeviceDiscovery>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDeviceDiscovery>> = _discoveredDevices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    // Wall-clock time at boot: scan timestamps count from boot on the elapsed-realtime clock.
    private val bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    // Per-address RSSI samples (newest last) behind the following score
    private val rssiHistory = HashMap<String, ArrayDeque<Int>>()
    private val devices = LinkedHashMap<String, BleDeviceDiscovery>()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            record(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { record(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            _isScanning.value = false
        }
    }

    private fun hasScanPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun startScan() {
        if (_isScanning.value || !hasScanPermission()) return
        val scanner = bluetoothManager?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(null, settings, scanCallback)
        _isScanning.value = true
    }

    fun stopScan() {
        if (!_isScanning.value) return
        _isScanning.value = false
        bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    private fun record(result: ScanResult) {
        val address = result.device?.address ?: return
        val record = result.scanRecord
        val seenAt = bootTimeMillis + result.timestampNanos / 1_000_000L
        synchronized(devices) {
            val previous = devices[address]
            val samples = rssiHistory.getOrPut(address) { ArrayDeque() }
            samples.addLast(result.rssi)
            if (samples.size > RSSI_WINDOW) samples.removeFirst()

            val manufacturerId = record?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.keyAt(0)
            val deviceType = classify(record)
            val firstSeen = minOf(seenAt, previous?.firstSeen ?: seenAt)
            val lastSeen = maxOf(seenAt, previous?.lastSeen ?: seenAt)
            devices[address] = BleDeviceDiscovery(
                macAddress = address,
                name = record?.deviceName ?: previous?.name,
                rssi = result.rssi,
                distanceMeters = estimateDistance(result.rssi),
                deviceType = deviceType,
                manufacturerId = manufacturerId,
                manufacturerName = COMPANY_NAMES[manufacturerId] ?: deviceType.vendor,
                firstSeen = firstSeen,
                lastSeen = lastSeen,
                detectionCount = (previous?.detectionCount ?: 0) + 1,
                followingScore = followingScore(lastSeen - firstSeen, samples.toList()),
                rawPayloadHex = record?.bytes?.let { payloadHex(it) } ?: ""
            )
            _discoveredDevices.value = devices.values.toList()
        }
    }

    companion object {
        const val APPLE_ID = 0x004C
        private const val SAMSUNG_ID = 0x0075
        private const val META_ID = 0x01AB
        private const val META_TECH_ID = 0x058E

        // Continuity message type of Apple's Find My (offline finding) advertisement
        private const val FIND_MY_TYPE = 0x12
        // Eddystone frame types of Google's Find My Device network
        private val GOOGLE_FMDN_FRAMES = setOf(0x40, 0x41)

        private val FIND_MY_UUID: ParcelUuid = uuid16(0xFD44)
        private val SMARTTAG_UUID: ParcelUuid = uuid16(0xFD5A)
        private val TILE_UUIDS = setOf(uuid16(0xFEED), uuid16(0xFEEC))
        private val CHIPOLO_UUID: ParcelUuid = uuid16(0xFE33)
        private val EDDYSTONE_UUID: ParcelUuid = uuid16(0xFEAA)
        private val META_UUID: ParcelUuid = uuid16(0xFD5F)

        private val COMPANY_NAMES = mapOf(
            APPLE_ID to "Apple Inc.",
            SAMSUNG_ID to "Samsung Electronics",
            0x00E0 to "Google LLC",
            META_ID to "Meta Platforms",
            META_TECH_ID to "Meta Platforms"
        )

        // Log-distance path loss: measured power at 1 m and the indoor path loss exponent
        private const val MEASURED_POWER_1M = -59
        private const val PATH_LOSS_EXPONENT = 2.0

        private const val RSSI_WINDOW = 10

        private fun uuid16(short: Int): ParcelUuid =
            ParcelUuid.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", short))

        /** Tracker family from the advertisement's manufacturer data and service UUIDs. */
        fun classify(record: ScanRecord?): DeviceType {
            if (record == null) return DeviceType.UNKNOWN_BLE
            val uuids = record.serviceUuids.orEmpty()
            val apple = record.getManufacturerSpecificData(APPLE_ID)
            val eddystone = record.getServiceData(EDDYSTONE_UUID)
            return when {
                (apple != null && apple.isNotEmpty() && apple[0].toInt() == FIND_MY_TYPE) ||
                    FIND_MY_UUID in uuids -> DeviceType.AIRTAG
                SMARTTAG_UUID in uuids || record.getManufacturerSpecificData(SAMSUNG_ID) != null -> DeviceType.SMARTTAG
                uuids.any { it in TILE_UUIDS } -> DeviceType.TILE
                CHIPOLO_UUID in uuids -> DeviceType.CHIPOLO
                eddystone != null && eddystone.isNotEmpty() &&
                    (eddystone[0].toInt() and 0xFF) in GOOGLE_FMDN_FRAMES -> DeviceType.GOOGLE_TRACKER
                META_UUID in uuids || record.getManufacturerSpecificData(META_ID) != null ||
                    record.getManufacturerSpecificData(META_TECH_ID) != null -> DeviceType.META_GLASSES
                else -> DeviceType.UNKNOWN_BLE
            }
        }

        /** Metres from RSSI by the log-distance path loss model, to one decimal. */
        fun estimateDistance(rssi: Int): Float {
            val meters = 10.0.pow((MEASURED_POWER_1M - rssi) / (10 * PATH_LOSS_EXPONENT))
            return (meters * 10).roundToInt() / 10f
        }

        /**
         * 0..100: up to 60 for dwell time (one point per 5 s, full after 5 minutes) and up to 40
         * for a steady signal (RSSI spread under 2 dB), counted only once three samples exist; both
         * count only while the device stays near (mean RSSI of -80 dBm or stronger).
         */
        fun followingScore(dwellMs: Long, samples: List<Int>): Int {
            val mean = samples.average()
            if (mean < -80) return 0
            val dwellPoints = (dwellMs / 5_000L).toInt().coerceIn(0, 60)
            if (samples.size < 3) return dwellPoints
            val spread = sqrt(samples.sumOf { (it - mean) * (it - mean) } / samples.size)
            val steadyPoints = (40 * (12 - spread) / 10).toInt().coerceIn(0, 40)
            return dwellPoints + steadyPoints
        }

        /** Hex of the advertisement's AD structures, without the zero padding after them. */
        fun payloadHex(bytes: ByteArray): String {
            var end = 0
            while (end < bytes.size && bytes[end].toInt() != 0) end += (bytes[end].toInt() and 0xFF) + 1
            return bytes.take(minOf(end, bytes.size)).joinToString("") { String.format("%02X", it) }
        }
    }
}
