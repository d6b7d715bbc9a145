package com.example.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock

/** Raw advertisements (AD structures) as a tag would send them, parsed by the platform's ScanRecord. */
object BleAdverts {
    fun manufacturer(id: Int, vararg data: Int) = ad(0xFF, id and 0xFF, id shr 8, *data)
    fun serviceUuid(uuid16: Int) = ad(0x03, uuid16 and 0xFF, uuid16 shr 8)
    fun serviceData(uuid16: Int, vararg data: Int) = ad(0x16, uuid16 and 0xFF, uuid16 shr 8, *data)
    fun name(text: String) = ad(0x09, *text.map { it.code }.toIntArray())

    private fun ad(type: Int, vararg body: Int): ByteArray =
        byteArrayOf((body.size + 1).toByte(), type.toByte()) + body.map { it.toByte() }.toByteArray()

    /** Flags first, then the given structures, zero-padded to the legacy 31 bytes. */
    fun record(vararg structures: ByteArray): ScanRecord {
        val bytes = structures.fold(byteArrayOf(2, 1, 6)) { acc, s -> acc + s }
        return ScanRecord.parseFromBytes(bytes.copyOf(maxOf(31, bytes.size)))
    }

    fun result(mac: String, rssi: Int, record: ScanRecord, secondsAgo: Long = 0): ScanResult =
        ScanResult(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), record, rssi,
            SystemClock.elapsedRealtimeNanos() - secondsAgo * 1_000_000_000L
        )

    val AIRTAG get() = record(manufacturer(0x004C, 0x12, 0x19, 0x10, 0xAB))
    val SMARTTAG get() = record(serviceUuid(0xFD5A), serviceData(0xFD5A, 0x13, 0x01))
    val UNKNOWN get() = record(name("Thermo"), manufacturer(0x0A12, 0x01))
}
