/*
 * Runs the dashboard's jobs end to end through a real MainViewModel on Robolectric. These cover
 * Compose clicks, BLE scans fed by shadowed scan results, a Wi-Fi subnet scan against loopback
 * IpCameraStub servers, the foreground service and the session repository. Tests set up
 * permissions, sensors and advertisements first, then build the view model and, where needed,
 * render the bars and dashboard with showApp. Asynchronous results are polled with await. Each
 * view model and stub is kept in a field so that stopSweep can stop the sweep and close the
 * servers after every test, whatever its outcome.
 */
package com.example.dashboard

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.example.ble.BleAdverts
import com.example.engine.RadarDisplayMode
import com.example.service.SweepForegroundService
import com.example.stubs.IpCameraStub
import com.example.ui.components.TacticalBottomBar
import com.example.ui.components.TacticalTopBar
import com.example.ui.screens.DashboardScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.AppNavScreen
import com.example.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator

/** The jobs behind the licence gate, run through the app's own MainViewModel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DashboardJobsTest {
    /**
     * Hosts the composed UI in a ComponentActivity, whose shadow also records the intent started
     * by the share button.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = RuntimeEnvironment.getApplication()
    private var vm: MainViewModel? = null
    /**
     * Holds the loopback servers started by scanCameras; each keeps its ports open until closed.
     */
    private val stubs = mutableListOf<IpCameraStub>()

    @After
    fun stopSweep() {
        // Stops engines and the beep loop started in one test so they do not run on into the next
        // one.
        vm?.stopMasterSweep()
        stubs.forEach { it.close() }
    }

    private fun viewModel() = MainViewModel(app).also { vm = it }

    /** The top bar, bottom bar and dashboard, joined to the view model as MainAppContent joins them. */
    private fun showApp(vm: MainViewModel) = compose.setContent {
        // Reads the three flows with collectAsState, so a change in the view model recomposes the
        // bars and the dashboard.
        MyApplicationTheme {
            val report by vm.threatReport.collectAsState()
            val screen by vm.currentScreen.collectAsState()
            val guard by vm.isForegroundServiceActive.collectAsState()
            Scaffold(
                topBar = {
                    TacticalTopBar(
                        currentScreen = screen,
                        overallThreatLevel = report.overallThreatLevel,
                        isGuardRunning = guard,
                        onToggleForegroundService = { vm.toggleForegroundService() },
                        onOpenWizard = { vm.navigateTo(AppNavScreen.SWEEP_WIZARD) },
                        onOpenIntel = { vm.navigateTo(AppNavScreen.COUNTER_INTEL) },
                        onOpenLicense = { vm.openLicenseDialog() }
                    )
                },
                bottomBar = { TacticalBottomBar(currentScreen = screen, onSelectScreen = { vm.navigateTo(it) }) }
            ) { padding ->
                Box(Modifier.padding(padding)) {
                    DashboardScreen(viewModel = vm, threatReport = report, onNavigate = { vm.navigateTo(it) })
                }
            }
        }
    }

    /** Advertisements that the next BLE scan delivers, through Robolectric's Bluetooth shadows. */
    private fun advertise(vararg results: ScanResult) {
        // The permission and the enabled adapter must come first, because
        // BleTrackerEngine.startScan does not scan without both.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // Results are only queued on the shadowed scanner and are delivered by a later startScan,
        // so the sweep test can add a tag while the sweep is stopped.
        results.forEach { shadowOf(adapter.bluetoothLeScanner).addScanResult(it) }
    }

    /** Scans a loopback subnet that holds an IP camera and a plain web host; returns the two. */
    private fun scanCameras(vm: MainViewModel): Pair<IpCameraStub, IpCameraStub> {
        // Starts two loopback servers, the camera first and the plain web host second; recording
        // them lets stopSweep close them.
        val found = IpCameraStub.startLoopbackSubnet()
        stubs += found.toList()
        // The link is set before the scan so that the subnet it covers is the loopback block
        // holding both servers.
        putDeviceBeside(found.first)
        // runBlocking returns only when the subnet scan has finished, so the hosts are found
        // before this returns, though a report built from them may still be pending.
        runBlocking { vm.wifiEngine.scanLocalSubnet() }
        return found
    }

    /**
     * Polls up to 400 times, 25 ms apart, about ten seconds in all. Each round idles the main
     * looper first so that work posted there runs before the probe looks. It returns the first
     * non-null probe value, so callers can assert on what they waited for.
     */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun barsNavigate() {
        val vm = viewModel()
        showApp(vm)
        // Each click on a bottom-bar label or a tagged top-bar button must change currentScreen;
        // the radar title is checked too, so the content follows the state.
        compose.onNodeWithText("Radar").performClick()
        assertEquals(AppNavScreen.BLE_RADAR, vm.currentScreen.value)
        compose.onNodeWithText("BLE TRACKER").assertExists()
        compose.onNodeWithText("EMF").performClick()
        assertEquals(AppNavScreen.MAGNETOMETER, vm.currentScreen.value)
        compose.onNodeWithTag("open_intel_button").performClick()
        assertEquals(AppNavScreen.COUNTER_INTEL, vm.currentScreen.value)
        compose.onNodeWithText("HUD").performClick()
        assertEquals(AppNavScreen.DASHBOARD, vm.currentScreen.value)
        compose.onNodeWithTag("open_license_button").performClick()
        assertTrue(vm.isLicenseDialogOpen.value)
    }

    @Test
    fun dashboardShowsReportAndRadarAndItsControlsWork() {
        val vm = viewModel()
        showApp(vm)
        // A fresh view model starts with a clear report and the radar in heading-up mode.
        compose.onNodeWithText("Airspace clear. No covert beacons or suspect cameras found.").assertExists()
        compose.onNodeWithText("HEADING-UP").assertExists()
        // Each tap on the scope switches between the two modes, and the label follows.
        compose.onNodeWithTag("tactical_radar_scope").performClick()
        assertEquals(RadarDisplayMode.NORTH_UP, vm.compassEngine.radarMode.value)
        compose.onNodeWithText("NORTH-UP").assertExists()
        compose.onNodeWithTag("tactical_radar_scope").performClick()
        assertEquals(RadarDisplayMode.HEADING_UP, vm.compassEngine.radarMode.value)

        // The button shows the beep's current state, so clicking BEEP ON turns the beep off and
        // relabels the button BEEP OFF.
        compose.onNodeWithText("BEEP ON").performClick()
        assertFalse(vm.isScanBeepEnabled.value)
        compose.onNodeWithText("BEEP OFF").performClick()
        assertTrue(vm.isScanBeepEnabled.value)

        // The dialog text is checked at once, but the stored session appears later and is awaited;
        // its name is the room label followed by " - ".
        compose.onNodeWithTag("save_session_button").performClick()
        compose.onNodeWithText("Current detection telemetry", substring = true).assertExists()
        await("saved session") {
            runBlocking { vm.repository.allScanSessions.first() }.firstOrNull { it.sessionName.startsWith("Room Perimeter Scan - ") }
        }

        compose.onNodeWithTag("share_report_button").performClick()
        // The share button starts a chooser whose EXTRA_INTENT carries the report text.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Timestamp lines are dropped before comparing, since the shared text and the fresh export
        // are made at different moments.
        val withoutTime = { text: String -> text.lines().filterNot { it.startsWith("Timestamp:") } }
        assertEquals(withoutTime(vm.exportThreatReportText()), withoutTime(shared.getStringExtra(Intent.EXTRA_TEXT)!!))

        // A metric card, the room wizard card and the history button are each checked in turn for
        // navigation.
        compose.onNodeWithTag("sensor_metric_wi-fi_cams").performClick()
        assertEquals(AppNavScreen.WIFI_CAMERA, vm.currentScreen.value)
        compose.onNodeWithTag("start_room_wizard_card").performClick()
        assertEquals(AppNavScreen.SWEEP_WIZARD, vm.currentScreen.value)
        compose.onNodeWithTag("nav_history_button").performClick()
        assertEquals(AppNavScreen.THREAT_HISTORY, vm.currentScreen.value)
    }

    @Test
    fun threatReportCombinesEnginesUnderModuleToggles() {
        val vm = viewModel()
        // Keeps a collector on threatReport so its value updates; the save test shows that without
        // a collector the report keeps its initial clean value.
        vm.viewModelScope.launch { vm.threatReport.collect {} }
        scanCameras(vm)
        // The camera must reach the report first, so that its later absence can only come from the
        // toggle.
        await("camera in report") { vm.threatReport.value.takeIf { it.detectedCamerasCount == 1 } }
        // Turning the Wi-Fi module off drops the camera that was already found, so the score of 12
        // is the AIRTAG advert alone.
        vm.wifiModuleEnabled.value = false
        advertise(BleAdverts.result("AA:BB:CC:DD:EE:01", -60, BleAdverts.AIRTAG))
        vm.bleEngine.startScan()
        val report = await("tracker in report") { vm.threatReport.value.takeIf { it.detectedTrackersCount == 1 } }
        assertEquals(0, report.detectedCamerasCount)
        assertEquals(12, report.compositeThreatScore)
    }

    @Test
    fun sweepButtonStartsAndStopsEnginesAndBeepLoop() {
        // Every engine of the sweep needs its permission or sensor, so all are granted and added
        // before the view model is built.
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        val vm = viewModel()
        showApp(vm)
        // The STOP SWEEP label shows the sweep is already running; it is stopped so that the tag
        // is picked up only by the next sweep.
        compose.onNodeWithText("STOP SWEEP").performClick()
        // An AirTag comes into range while stopped; the next sweep picks it up.
        advertise(BleAdverts.result("AA:BB:CC:DD:EE:01", -60, BleAdverts.AIRTAG))
        // While stopped, the queued advertisement is not seen; restarting the sweep scans and
        // shows it.
        compose.onNodeWithText("0 ACTIVE").assertExists()
        compose.onNodeWithText("START SWEEP").performClick()
        compose.onNodeWithText("1 ACTIVE").assertExists()
        // Reads, in order, the compass, BLE scan, magnetometer and ultrasonic flags.
        val engines = { listOf(vm.compassEngine.isListening, vm.bleEngine.isScanning, vm.magnetometerEngine.isListening, vm.ultrasonicEngine.isRecording).map { it.value } }
        assertEquals(listOf(true, true, true, true), engines())
        // The first tone comes some time after the sweep starts, so it is awaited.
        await("scan beep") { ShadowToneGenerator.getPlayedTones().takeIf { it.isNotEmpty() } }

        compose.onNodeWithText("STOP SWEEP").performClick()
        assertEquals(listOf(false, false, false, false), engines())
        // Stopping also unregisters every sensor listener, not only the flags.
        assertTrue(sensors.listeners.isEmpty())
        val played = ShadowToneGenerator.getPlayedTones().size
        // No new tone within 1.8 s shows the beep loop stopped with the sweep.
        Thread.sleep(1800)
        assertEquals(played, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun guardButtonRunsForegroundServiceWithItsNotification() {
        val vm = viewModel()
        showApp(vm)
        compose.onNodeWithTag("toggle_guard_button").performClick()
        // The click only sends a start request; Robolectric records it but runs no service, so the
        // test builds and starts the service from that intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(SweepForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(SweepForegroundService::class.java, started).create().startCommand(0, 1)
        // The view model's flag follows the service's running state.
        assertTrue(SweepForegroundService.isRunning())
        assertTrue(vm.isForegroundServiceActive.value)
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The service must be in the foreground with an ongoing notification on a channel that
        // exists.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId))

        // The second click sends a stop request for the same component. destroy then runs the
        // service's shutdown, after which both the service and the view model report it stopped.
        compose.onNodeWithTag("toggle_guard_button").performClick()
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        service.destroy()
        assertFalse(SweepForegroundService.isRunning())
        assertFalse(vm.isForegroundServiceActive.value)
    }

    @Test
    fun reportTextListsTheReportDevicesAndHosts() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // The rotation sensor is added before compassEngine.start so the compass has one to listen
        // to.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { sensors.addSensor(it) }
        val vm = viewModel()
        vm.compassEngine.start()
        // A reading that the sensor marks unreliable is reported so.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, 0f))
            .setAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE).build())
        vm.viewModelScope.launch { vm.threatReport.collect {} }
        // Seen five minutes apart at -50 dBm: following score 60
        val tag = "AA:BB:CC:DD:EE:01"
        // Two results for one tag, the first marked 300; with under three samples only dwell
        // counts, so 300 s / 5 gives 60 points.
        advertise(BleAdverts.result(tag, -50, BleAdverts.AIRTAG, 300), BleAdverts.result(tag, -50, BleAdverts.AIRTAG))
        vm.bleEngine.startScan()
        val (camera, plainHost) = scanCameras(vm)
        // Waits for 61: 36 from the tag, 25 from the camera and nothing from the plain host.
        await("report") { vm.threatReport.value.takeIf { it.compositeThreatScore == 36 + 25 + 0 } }
        val text = vm.exportThreatReportText()
        // Each expected line must appear whole. The tag's distance is 10^((-59 + 50) / 20) =
        // 0.355, shown as 0.4 m, and the camera's ports must appear in sorted order.
        listOf(
            "Threat Level: HIGH THREAT (Score: 61/100)",
            "Compass Azimuth: 000° N (Accuracy: Unreliable Sensor)",
            "• Stalking Trackers Detected: 1",
            "• Network IP Cameras Detected: 1",
            "• Magnetic Anomaly Detected: NO",
            "--- DETECTED BLE DEVICES (1) ---",
            "• [Apple AirTag / Find My] MAC: AA:BB:CC:DD:EE:01 | RSSI: -50 dBm (~0.4m) | Follow: 60%",
            "--- DETECTED WI-FI HOSTS (2) ---",
            "• IP: ${camera.address} | Vendor: LoopCam | Camera: YES | Ports: ${listOf(camera.httpPort, camera.rtspPort).sorted().joinToString()}",
            "• IP: ${plainHost.address} | Vendor: lighttpd | Camera: NO | Ports: ${plainHost.httpPort}",
            "• Persistent BLE Tracker following detected: Apple AirTag / Find My (AA:BB:CC:DD:EE:01) (Following: 60%).",
            "• Inspect power strips, digital wall clocks, smoke detector covers, and AC adapters in the room."
        ).forEach { assertTrue(it, it in text.lines()) }
    }

    @Test
    fun saveCurrentSessionStoresSessionAndOnlyQualifyingSignals() {
        val vm = viewModel()
        // Destructures five MACs, from B1:00:00:00:00:01 to B5:00:00:00:00:05, from the list.
        val (b1, b2, b3, b4, b5) = (1..5).map { "B$it:00:00:00:00:0$it" }
        // Unknown peripherals seen over 105 s and 100 s (following scores 21 and 20), a Google
        // tracker, a SmartTag and Meta glasses
        advertise(
            BleAdverts.result(b1, -70, BleAdverts.UNKNOWN, 105), BleAdverts.result(b1, -70, BleAdverts.UNKNOWN),
            BleAdverts.result(b2, -70, BleAdverts.UNKNOWN, 100), BleAdverts.result(b2, -70, BleAdverts.UNKNOWN),
            BleAdverts.result(b3, -70, BleAdverts.record(BleAdverts.serviceData(0xFEAA, 0x41, 0x00))),
            BleAdverts.result(b4, -70, BleAdverts.SMARTTAG),
            BleAdverts.result(b5, -70, BleAdverts.record(BleAdverts.serviceUuid(0xFD5F)))
        )
        vm.bleEngine.startScan()
        val (camera, plainHost) = scanCameras(vm)
        // Saved while nothing collects the report.
        vm.saveCurrentSession("Filter Room")
        val session = await("session") {
            runBlocking { vm.repository.allScanSessions.first() }.firstOrNull { it.sessionName.startsWith("Filter Room - ") }
        }
        // No one collects the report here, so the session holds the initial clean report.
        assertEquals("CLEAN", session.threatLevel)
        assertEquals("Clean room sweep - no active emitters found.", session.summaryNotes)
        val ours = setOf(b1, b2, b3, b4, b5, camera.address, plainHost.address)
        // Signals are stored after the session, so the wait lasts until the camera row appears;
        // only rows for the identifiers set up here are compared.
        val signals = await("signals") {
            runBlocking { vm.repository.allDetectedSignals.first() }.filter { it.identifier in ours }
                .takeIf { saved -> saved.any { it.identifier == camera.address } }
        }
        // Kept are b1 with a score of 21, the GOOGLE_TRACKER b3, the SMARTTAG b4 and the camera.
        // Left out are b2 at 20, the META_GLASSES b5 and the plain host.
        assertEquals(setOf(b1, b3, b4, camera.address), signals.map { it.identifier }.toSet())
        val saved = signals.single { it.identifier == camera.address }
        val ports = listOf(camera.httpPort, camera.rtspPort).sorted().joinToString()
        assertEquals(listOf("WIFI", "IP_CAMERA", "Open surveillance ports: $ports"), listOf(saved.signalType, saved.deviceType, saved.details))
        // A camera row stores 100 as its value and 75 as its threat score.
        assertEquals(100f to 75, saved.rssiOrValue to saved.threatScore)
        val tracker = signals.single { it.identifier == b1 }
        // The distance is 10^((-59 + 70) / 20) = 3.548, written as 3.5 m, and 105 s / 5 gives the
        // 21.
        assertEquals(listOf("BLE", "UNKNOWN_BLE", "Following Score: 21%, Est. Distance: 3.5m"), listOf(tracker.signalType, tracker.deviceType, tracker.details))
    }
}
