/*
 * Builds model values for the correlation tests, exposing only the inputs those tests vary, and
 * points the shadowed connectivity at a loopback subnet for the Wi-Fi scan tests.
 */
package com.example.dashboard

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import com.example.model.BleDeviceDiscovery
import com.example.model.DeviceType
import com.example.model.MagneticReading
import com.example.model.UltrasonicReading
import com.example.model.WifiHostDiscovery
import com.example.stubs.IpCameraStub
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The default of -80 dBm keeps a tag out of the close-range lock, which forms at -60 and not at
 * -70. Distance is fixed at 2.5, and the vendor comes from the type.
 */
internal fun ble(mac: String, type: DeviceType = DeviceType.UNKNOWN_BLE, followingScore: Int = 0, rssi: Int = -80) =
    BleDeviceDiscovery(mac, null, rssi, 2.5f, type, null, type.vendor, 0L, 0L, 1, followingScore)

/**
 * All hosts share one MAC, vendor and port list; only the IP and the camera flag vary.
 */
internal fun host(ip: String, isCamera: Boolean = true) =
    WifiHostDiscovery(ip, "00:11:22:33:44:55", null, "Hikvision", listOf(554), isCamera, listOf("RTSP"), 5L)

/**
 * Only delta varies: two fields hold 45 + delta beside a fixed 45, and delta itself is passed as
 * well.
 */
internal fun magnetic(delta: Float) = MagneticReading(0f, 0f, 45f + delta, 45f + delta, 45f, delta, false)

internal fun ultrasonic(beacon: Boolean = false, gsm: Boolean = false, confidence: Float = 0f) =
    UltrasonicReading(19000f, -40f, beacon, gsm, confidence)

/** Puts the device at 127.0.N.1/29 beside the stand-ins of IpCameraStub.startLoopbackSubnet, so a scan covers loopback only. */
internal fun putDeviceBeside(camera: IpCameraStub) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val link = LinkProperties().apply {
        addLinkAddress(LinkAddress(InetAddress.getByName(camera.address.substringBeforeLast('.') + ".1"), 29))
    }
    shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
}
