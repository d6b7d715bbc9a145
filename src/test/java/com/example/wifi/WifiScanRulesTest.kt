/*
 * Tests the pure companion helpers behind the Wi-Fi scan and the live feed, with no engine built.
 * They cover naming a service from a port, the camera and vendor decision from services and
 * banner, the hosts of a subnet, and MJPEG boundary parsing and part reading.
 */
package com.example.wifi

import com.example.engine.CameraLiveFeedEngine.Companion.boundaryOf
import com.example.engine.CameraLiveFeedEngine.Companion.readMjpegFrame
import com.example.engine.WifiScannerEngine.Companion.isLikelyCamera
import com.example.engine.WifiScannerEngine.Companion.protocolForPort
import com.example.engine.WifiScannerEngine.Companion.subnetHosts
import com.example.engine.WifiScannerEngine.Companion.vendorFromBanner
import java.io.ByteArrayInputStream
import java.net.Inet4Address
import java.net.InetAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiScanRulesTest {
    @Test
    fun portsMapToTheirServices() {
        assertEquals("RTSP", protocolForPort(554))
        assertEquals("RTSP", protocolForPort(8554))
        assertEquals("ONVIF", protocolForPort(8899))
        assertEquals("HTTP", protocolForPort(8080))
        assertEquals("Dahua DVRIP", protocolForPort(37777))
        // A port with no known service is named TCP/ followed by its number.
        assertEquals("TCP/22", protocolForPort(22))
    }

    @Test
    fun cameraDecisionRestsOnServicesOrBanner() {
        assertTrue(isLikelyCamera(listOf("HTTP", "RTSP"), "Server: nginx"))
        assertTrue(isLikelyCamera(listOf("HTTP"), "HTTP/1.1 401 Unauthorized\nWWW-Authenticate: Basic realm=\"IPCAM\""))
        assertTrue(isLikelyCamera(listOf("HTTP"), "Server: DNVRS-Webs"))
        // HTTP, HTTPS and port 22 under a lighttpd banner are no camera: there is no RTSP and no
        // camera hint in the banner.
        assertFalse(isLikelyCamera(listOf("HTTP", "HTTPS", "TCP/22"), "Server: lighttpd/1.4"))
        // A camera maker wins over the Server product; without one the product names the vendor.
        assertEquals("Hikvision", vendorFromBanner("Server: App-webs/\nWWW-Authenticate: Digest realm=\"HikvisionDS\""))
        assertEquals("lighttpd", vendorFromBanner("HTTP/1.0 200 OK\nServer: lighttpd/1.4"))
        assertNull(vendorFromBanner("HTTP/1.0 200 OK"))
    }

    @Test
    fun subnetHostsLeaveOutNetworkBroadcastAndSelf() {
        val own = InetAddress.getByName("127.0.9.5") as Inet4Address
        assertEquals(listOf("127.0.9.6"), subnetHosts(own, 30))
        assertEquals((1..6).filter { it != 5 }.map { "127.0.9.$it" }, subnetHosts(own, 29))
        // A wider prefix is narrowed to the device's /24.
        assertEquals(253, subnetHosts(own, 16).size)
        assertTrue(subnetHosts(own, 16).all { it.startsWith("127.0.9.") })
    }

    @Test
    fun mjpegPartsAreSplitAtTheirBoundary() {
        assertEquals("frame", boundaryOf("multipart/x-mixed-replace; boundary=\"frame\""))
        assertEquals("--myboundary", boundaryOf("multipart/x-mixed-replace;boundary=--myboundary"))
        assertNull(boundaryOf("image/jpeg"))
        assertNull(boundaryOf("multipart/x-mixed-replace"))

        val first = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0x0D, 0x0A, 0xFF.toByte(), 0xD9.toByte())
        val second = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 0xFF.toByte(), 0xD9.toByte())
        // The first part has Content-Length 6 and carries CR LF bytes inside its JPEG data, so it
        // must be cut by length, not at a line break. The second part has no length and ends at
        // the next delimiter.
        val body = "preamble\r\n--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: 6\r\n\r\n".toByteArray() +
            first + "\r\n----myboundary\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray() + second +
            "\r\n--myboundary--\r\n".toByteArray()
        val input = ByteArrayInputStream(body)
        // Both the camera-style "--" + "--myboundary" and the bare "--myboundary" delimiters match.
        assertArrayEquals(first, readMjpegFrame(input, "--myboundary"))
        assertArrayEquals(second, readMjpegFrame(input, "--myboundary"))
        // Both reads share one stream, so each continues where the last stopped. The closing
        // --myboundary-- ends the parts and gives null.
        assertNull(readMjpegFrame(input, "--myboundary"))
    }
}
