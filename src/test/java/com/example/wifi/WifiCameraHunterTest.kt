/*
 * Runs WifiCameraScreen and CameraLiveFeedEngine against IpCameraStub hosts on loopback addresses.
 * The first test scans from the screen, checks each host's report and the dashboard count, then
 * connects each camera's feed with wrong and right passwords. The second fakes an open Wi-Fi
 * network through the shadow WifiManager. The third drives CameraLiveFeedEngine alone over
 * hand-built stream URLs. Every started stub goes into stubs and the view model into viewModel, so
 * tearDown can stop the stream and close sockets even after a failed assertion.
 */
package com.example.wifi

import android.app.Application
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.dashboard.putDeviceBeside
import com.example.engine.CameraCredentials
import com.example.engine.CameraLiveFeedEngine
import com.example.engine.StreamProtocol
import com.example.engine.StreamStatus
import com.example.model.WifiHostDiscovery
import com.example.stubs.IpCameraStub
import com.example.ui.screens.WifiCameraScreen
import com.example.viewmodel.MainViewModel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough that the host list and the feed panel are all composed without scrolling
@Config(qualifiers = "w400dp-h2400dp")
class WifiCameraHunterTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stubs = mutableListOf<IpCameraStub>()
    private var viewModel: MainViewModel? = null

    @After
    fun tearDown() {
        viewModel?.cameraLiveFeedEngine?.stopLiveStream()
        stubs.forEach { it.close() }
    }

    @Test
    fun scanListsTheCameraAndItsFeedNeedsTheRightCredentials() {
        // This gives a camera at 127.0.N.2 with password s3cret and a plain web host at .3. The
        // second camera at .4 shares the block but has its own password.
        val (camera, plainHost) = IpCameraStub.startLoopbackSubnet(password = "s3cret")
        val second = IpCameraStub(camera.address.substringBeforeLast('.') + ".4", password = "bravo")
        stubs += listOf(camera, plainHost, second.start())
        putDeviceBeside(camera)
        val vm = MainViewModel(app).also { viewModel = it }
        // Keeps a collector on threatReport for the view model's lifetime. The wait on
        // detectedCamerasCount below reads its value.
        vm.viewModelScope.launch { vm.threatReport.collect { } }
        compose.setContent { WifiCameraScreen(viewModel = vm) }

        compose.onNodeWithTag("wifi_scan_button").performClick()
        // Both conditions are needed, because hosts can appear while scanning is still on. Three
        // hosts means the camera, the plain host and the second camera.
        compose.waitUntil(20_000) { !vm.wifiEngine.isScanning.value && vm.wifiEngine.discoveredHosts.value.size >= 3 }
        val hosts = vm.wifiEngine.discoveredHosts.value.associateBy { it.ipAddress }
        val found = hosts.getValue(camera.address)
        assertTrue(found.isLikelyCamera)
        assertEquals("LoopCam", found.vendor)
        // The scan lists ports in ascending order, e.g. [8080, 8554] when the stub fell back to
        // its second ports.
        assertEquals(listOf(camera.httpPort, camera.rtspPort).sorted(), found.openPorts)
        assertTrue(found.cameraProtocols.containsAll(listOf("HTTP", "RTSP", "ONVIF")))
        // The plain host offers only HTTP behind a lighttpd banner, which the rules test also
        // rates as no camera. It is the host that shows NO CAMERA SIGNS.
        assertFalse(hosts.getValue(plainHost.address).isLikelyCamera)
        compose.onAllNodesWithText("Vendor: LoopCam")[0].assertIsDisplayed()
        compose.onAllNodesWithText("Ports: ${found.openPorts.joinToString()}")[0].assertIsDisplayed()
        compose.onAllNodesWithText("NO CAMERA SIGNS")[0].assertIsDisplayed()
        // The dashboard's camera count follows the scan.
        compose.waitUntil(5_000) { vm.threatReport.value.detectedCamerasCount == 2 }

        compose.onNodeWithTag("wifi_host_${camera.address}").performClick()
        compose.onNodeWithText("LIVE FEED", substring = true).assertExists()
        compose.onNodeWithTag("camera_password").performTextReplacement("wrong")
        compose.onNodeWithTag("camera_connect_button").performClick()
        // The stub answers a wrong Basic password with 401, which must surface as AUTH_REQUIRED.
        compose.waitUntil(10_000) { vm.cameraLiveFeedEngine.streamStatus.value == StreamStatus.AUTH_REQUIRED }
        compose.onNodeWithText(StreamStatus.AUTH_REQUIRED.label).assertExists()

        compose.onNodeWithTag("camera_password").performTextReplacement("s3cret")
        compose.onNodeWithTag("camera_connect_button").performClick()
        // Two frames show that the feed keeps decoding past the first frame, not just that it
        // connected.
        compose.waitUntil(10_000) { vm.cameraLiveFeedEngine.frameCount.value >= 2 }
        assertEquals(StreamStatus.LIVE_STREAMING, vm.cameraLiveFeedEngine.streamStatus.value)
        compose.onNodeWithText(StreamStatus.LIVE_STREAMING.label).assertExists()
        compose.onNodeWithTag("camera_live_frame").assertExists()

        // The second camera's panel shows no stream until its own CONNECT; closing it ends that one.
        compose.onNodeWithTag("wifi_host_${second.address}").performClick()
        compose.onNodeWithText("LIVE FEED · ${second.address}").assertExists()
        compose.onNodeWithText(StreamStatus.IDLE.label).assertExists()
        // Neither the first stream's path nor its frame counter may appear in the second camera's
        // panel before its own CONNECT.
        compose.onNodeWithText(CameraLiveFeedEngine.MJPEG_PATH, substring = true).assertDoesNotExist()
        compose.onNodeWithText("Frames:", substring = true).assertDoesNotExist()
        compose.onNodeWithTag("camera_live_frame").assertDoesNotExist()
        compose.onNodeWithTag("camera_password").performTextReplacement("bravo")
        compose.onNodeWithTag("camera_connect_button").performClick()
        compose.waitUntil(10_000) { vm.cameraLiveFeedEngine.frameCount.value >= 2 }
        // streamInfo names the address it streams from, which tells this stream apart from the
        // first camera's at .2.
        assertTrue(vm.cameraLiveFeedEngine.streamInfo.value.contains("://${second.address}"))
        compose.onNodeWithTag("wifi_host_${second.address}").performClick()
        compose.onNodeWithText("LIVE FEED · ${second.address}").assertDoesNotExist()
        // Clicking the open host again closes its panel, and the stream returns to IDLE.
        assertEquals(StreamStatus.IDLE, vm.cameraLiveFeedEngine.streamStatus.value)
    }

    @Test
    fun openNetworkRaisesTheRogueApWarning() {
        // The open security type, set as the shadow WifiManager's connection, is enough for the
        // warning. No scan is started in this test.
        val open = WifiInfo.Builder().setSsid("FreeHotel".toByteArray()).setNetworkId(3)
            .setCurrentSecurityType(WifiInfo.SECURITY_TYPE_OPEN).build()
        shadowOf(app.getSystemService(WifiManager::class.java)!!).setConnectionInfo(open)
        val vm = MainViewModel(app).also { viewModel = it }
        compose.setContent { WifiCameraScreen(viewModel = vm) }

        compose.onNodeWithText("ROGUE AP WARNING", substring = true).assertIsDisplayed()
        assertTrue(vm.wifiEngine.isRogueApSuspected.value)
    }

    @Test
    fun snapshotPumpDecodesFramesAndAutoDetectTakesTheFirstServed() {
        val (camera, plainHost) = IpCameraStub.startLoopbackSubnet(password = "s3cret")
        stubs += listOf(camera, plainHost)
        // The plain host answers the MJPEG path with 404, so that stream is not served.
        val host = WifiHostDiscovery(
            camera.address, "Unavailable", null, "LoopCam", listOf(camera.httpPort, camera.rtspPort), true, listOf("HTTP", "RTSP"), 0,
            streamUrls = listOf(
                "http://${plainHost.address}:${plainHost.httpPort}${CameraLiveFeedEngine.MJPEG_PATH}",
                "http://${camera.address}:${camera.httpPort}${CameraLiveFeedEngine.SNAPSHOT_PATH}",
                "rtsp://${camera.address}:${camera.rtspPort}${CameraLiveFeedEngine.RTSP_PATH}"
            )
        )
        // The engine runs here without a view model or screen. awaitStatus polls every 20 ms for
        // up to 10 s and then asserts, so a timeout reports the last status seen.
        val feed = CameraLiveFeedEngine()
        fun awaitStatus(status: StreamStatus) {
            val end = System.currentTimeMillis() + 10_000
            while (feed.streamStatus.value != status && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(status, feed.streamStatus.value)
        }
        try {
            feed.startLiveStream(host, StreamProtocol.SNAPSHOT_PUMP, CameraCredentials("admin", "s3cret"))
            awaitStatus(StreamStatus.LIVE_STREAMING)
            val end = System.currentTimeMillis() + 10_000
            while (feed.frameCount.value < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(feed.frameCount.value >= 2)

            // The stub's RTSP DESCRIBE answers the wrong password with 401, which must show as
            // AUTH_REQUIRED.
            feed.startLiveStream(host, StreamProtocol.RTSP_H264, CameraCredentials("admin", "wrong"))
            awaitStatus(StreamStatus.AUTH_REQUIRED)
            feed.startLiveStream(host, StreamProtocol.AUTO_DETECT, CameraCredentials("admin", "s3cret"))
            awaitStatus(StreamStatus.LIVE_STREAMING)
            // H264/90000 comes from the rtpmap line of the SDP the stub returns for DESCRIBE, so
            // streamInfo carries the codec from the camera's own answer.
            assertEquals(StreamProtocol.RTSP_H264, feed.activeProtocol.value)
            assertTrue(feed.streamInfo.value.contains("H264/90000"))
        } finally {
            feed.stopLiveStream()
        }
    }
}
