/*
 * Runs one sweep of the physical surroundings. It owns one instance of each sensing engine, starts
 * and stops them together subject to per-module toggles, and publishes their combined result as a
 * threat report StateFlow. CrossSignalCorrelationEngine recomputes that report whenever the BLE,
 * Wi-Fi, magnetometer, ultrasonic or rogue-AP source emits, and BLE or Wi-Fi input from a disabled
 * module is replaced by an empty list. A Geiger click loop runs while both the sweep flag and the
 * beep flag are true, and it is rebuilt by updateScanBeepState after either one changes. Saving a
 * session snapshots the current report and live engine values into the repository, and onCleared
 * shuts the engines down.
 */
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.CounterSurvRepository
import com.example.data.DetectedSignalEntity
import com.example.data.ScanSessionEntity
import com.example.engine.BleTrackerEngine
import com.example.engine.CameraLiveFeedEngine
import com.example.engine.CompassEngine
import com.example.engine.CrossSignalCorrelationEngine
import com.example.engine.GeigerTonePlayer
import com.example.engine.MagnetometerEngine
import com.example.engine.OpticalDetectionEngine
import com.example.engine.UltrasonicEngine
import com.example.engine.WifiScannerEngine
import com.example.license.LicenseManager
import com.example.model.MultiSignalThreatReport
import com.example.model.ThreatLevel
import com.example.service.SweepForegroundService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every persistence call in this class goes through repository, which wraps this database's
     * DAO.
     */
    private val db = AppDatabase.getDatabase(application)
    val repository = CounterSurvRepository(db.counterSurvDao())

    // Engines
    val bleEngine = BleTrackerEngine(application)
    val wifiEngine = WifiScannerEngine(application)
    val magnetometerEngine = MagnetometerEngine(application)
    val compassEngine = CompassEngine(application)
    val opticalEngine = OpticalDetectionEngine(application)
    val ultrasonicEngine = UltrasonicEngine()
    val cameraLiveFeedEngine = CameraLiveFeedEngine()

    // Licensing & Trial Manager
    val licenseManager = LicenseManager(application)
    /**
     * These are passed straight through from licenseManager, so the UI observes the same flows the
     * manager updates.
     */
    val licenseState = licenseManager.licenseState
    val trialState = licenseManager.trialState
    val updateInfo = licenseManager.updateInfo

    // UI state for license dialog
    private val _isLicenseDialogOpen = MutableStateFlow(false)
    val isLicenseDialogOpen = _isLicenseDialogOpen.asStateFlow()

    fun openLicenseDialog() {
        _isLicenseDialogOpen.value = true
    }

    fun closeLicenseDialog() {
        _isLicenseDialogOpen.value = false
    }

    // UI State: Selected device for Proximity Radar view
    private val _selectedRadarDeviceMac = MutableStateFlow<String?>(null)
    /**
     * Null means no device is chosen for the radar view; selectDeviceForTracking(null) clears the
     * choice.
     */
    val selectedRadarDeviceMac = _selectedRadarDeviceMac.asStateFlow()

    // Navigation state
    private val _currentScreen = MutableStateFlow(AppNavScreen.DASHBOARD)
    val currentScreen = _currentScreen.asStateFlow()

    fun navigateTo(screen: AppNavScreen) {
        _currentScreen.value = screen
    }

    // Foreground service flag StateFlow (initialized from SweepForegroundService.isRunning)
    private val _isForegroundServiceActive = MutableStateFlow(SweepForegroundService.isRunning())
    val isForegroundServiceActive = _isForegroundServiceActive.asStateFlow()

    // UI State: Custom Tracking Module Toggles (independent run gates)
    val bleModuleEnabled = MutableStateFlow(true)
    val wifiModuleEnabled = MutableStateFlow(true)
    val magModuleEnabled = MutableStateFlow(true)
    val ultrasonicModuleEnabled = MutableStateFlow(true)

    // Combined threat analysis engine report stream
    val threatReport = combine(
        bleEngine.discoveredDevices,
        wifiEngine.discoveredHosts,
        magnetometerEngine.currentReading,
        ultrasonicEngine.currentReading,
        wifiEngine.isRogueApSuspected
    ) { devices, hosts, magnetic, ultrasonic, isRogueApSuspected ->
        CrossSignalCorrelationEngine.evaluateThreat(
            bleDevices = if (bleModuleEnabled.value) devices else emptyList(),
            wifiHosts = if (wifiModuleEnabled.value) hosts else emptyList(),
            magneticReading = magnetic,
            ultrasonicReading = ultrasonic,
            isRogueApSuspected = isRogueApSuspected
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MultiSignalThreatReport(
        overallThreatLevel = ThreatLevel.CLEAN,
        compositeThreatScore = 0,
        detectedTrackersCount = 0,
        detectedCamerasCount = 0,
        magneticAnomalyDetected = false,
        ultrasonicDetected = false,
        recommendedActions = listOf("Initiate sensor sweep to analyze physical environment."),
        contributingFactors = emptyList()
    ))

    // Session history
    val scanHistory = repository.allScanSessions.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val savedSignals = repository.allDetectedSignals.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Device Sweep Scan toggle */
    private val _isMasterSweepActive = MutableStateFlow(true)
    val isMasterSweepActive = _isMasterSweepActive.asStateFlow()

    /** Periodic Geiger tick / scan alert tones toggle */
    private val _isScanBeepEnabled = MutableStateFlow(true)
    val isScanBeepEnabled = _isScanBeepEnabled.asStateFlow()
    private var scanBeepJob: Job? = null

    /**
     * Any previous loop is cancelled first, so at most one click loop exists. The loop also
     * re-checks both flags before each click, so a flag turning false ends it within one 1600 ms
     * wait even without cancellation.
     */
    private fun updateScanBeepState() {
        scanBeepJob?.cancel()
        if (_isMasterSweepActive.value && _isScanBeepEnabled.value) {
            scanBeepJob = viewModelScope.launch(Dispatchers.Default) {
                while (_isMasterSweepActive.value && _isScanBeepEnabled.value) {
                    GeigerTonePlayer.playClick()
                    delay(1600)
                }
            }
        }
    }

    /**
     * A null argument flips the current value, and an explicit one sets it. Example: null while
     * the flag is false and a sweep is active gives an immediate click here, then the new loop
     * clicks again at once and every 1600 ms after that.
     */
    fun toggleScanBeep(enabled: Boolean? = null) {
        val newValue = enabled ?: !_isScanBeepEnabled.value
        _isScanBeepEnabled.value = newValue
        if (newValue) {
            GeigerTonePlayer.playClick()
        }
        updateScanBeepState()
    }

    /** Wi-Fi scanning job */
    private var wifiScanJob: Job? = null

    fun selectDeviceForTracking(macAddress: String?) {
        _selectedRadarDeviceMac.value = macAddress
    }

    fun startMasterSweep() {
        // The flag is set before anything else so that the beep loop started at the end sees it as
        // true. The compass starts whatever the module toggles say.
        _isMasterSweepActive.value = true
        compassEngine.start()

        if (bleModuleEnabled.value) {
            bleEngine.startScan()
        }
        if (magModuleEnabled.value) {
            magnetometerEngine.start()
        }
        if (ultrasonicModuleEnabled.value) {
            ultrasonicEngine.startSweep()
        }
        if (wifiModuleEnabled.value) {
            wifiEngine.checkCurrentNetwork()
            // Any earlier subnet scan is cancelled before a new one is launched, so repeated
            // starts do not stack scans. checkCurrentNetwork runs synchronously before the launch.
            wifiScanJob?.cancel()
            wifiScanJob = viewModelScope.launch {
                wifiEngine.scanLocalSubnet()
            }
        }
        updateScanBeepState()
    }

    /**
     * Every engine is stopped regardless of the module toggles, so a module disabled mid-sweep is
     * still shut down. The optical strobe is also stopped here, though startMasterSweep never
     * starts it.
     */
    fun stopMasterSweep() {
        _isMasterSweepActive.value = false
        compassEngine.stop()
        bleEngine.stopScan()
        magnetometerEngine.stop()
        ultrasonicEngine.stopSweep()
        opticalEngine.stopStrobe()
        wifiScanJob?.cancel()
        wifiEngine.stopScan()
        updateScanBeepState()
    }

    /**
     * The choice depends only on the sweep flag, not on whether any engine is actually running.
     */
    fun toggleMasterSweep() {
        if (_isMasterSweepActive.value) {
            stopMasterSweep()
        } else {
            startMasterSweep()
        }
    }

    /** Start or stop the background sweep foreground service */
    fun toggleForegroundService() {
        val ctx = getApplication<Application>()
        // The flag is flipped right after the start or stop request, without confirmation from the
        // service.
        if (_isForegroundServiceActive.value) {
            SweepForegroundService.stopService(ctx)
            _isForegroundServiceActive.value = false
        } else {
            SweepForegroundService.startService(ctx)
            _isForegroundServiceActive.value = true
        }
    }

    fun saveCurrentSession(roomTag: String = "Physical Space Sweep") {
        // Everything runs in one viewModelScope coroutine, so the session is saved before any
        // signal, in that order.
        viewModelScope.launch {
            val currentReport = threatReport.value
            // The name suffix is the current epoch millis mod 10000; for example, 123456789 gives
            // "6789". Names can therefore repeat. The magnetic delta comes from the live reading,
            // not from the report. Empty contributing factors fall back to the fixed clean-sweep
            // note.
            val session = ScanSessionEntity(
                sessionName = "$roomTag - ${System.currentTimeMillis() % 10000}",
                threatLevel = currentReport.overallThreatLevel.name,
                compositeThreatScore = currentReport.compositeThreatScore,
                trackersDetected = currentReport.detectedTrackersCount,
                camerasDetected = currentReport.detectedCamerasCount,
                magneticAnomalyMaxDelta = magnetometerEngine.currentReading.value.delta,
                ultrasonicDetected = currentReport.ultrasonicDetected,
                summaryNotes = currentReport.contributingFactors.joinToString("; ").ifEmpty { "Clean room sweep - no active emitters found." }
            )
            repository.saveSession(session)

            // Save detected BLE signals
            val activeBleDevices = bleEngine.discoveredDevices.value
            // A device is kept when its followingScore exceeds 20 or its type name contains
            // TRACKER or TAG. A plain device with score 20 is skipped; one with score 21 is saved.
            // A null name falls back to the type's display name.
            activeBleDevices.filter { it.followingScore > 20 || it.deviceType.name.contains("TRACKER") || it.deviceType.name.contains("TAG") }.forEach { dev ->
                repository.saveSignal(
                    DetectedSignalEntity(
                        signalType = "BLE",
                        identifier = dev.macAddress,
                        displayName = dev.name ?: dev.deviceType.displayName,
                        vendor = dev.manufacturerName,
                        rssiOrValue = dev.rssi.toFloat(),
                        threatScore = dev.followingScore,
                        deviceType = dev.deviceType.name,
                        details = "Following Score: ${dev.followingScore}%, Est. Distance: ${dev.distanceMeters}m"
                    )
                )
            }

            // Save detected Wi-Fi hosts
            val activeHosts = wifiEngine.discoveredHosts.value
            // Only hosts flagged as likely cameras are kept. Each one is saved with a fixed value
            // of 100 and a fixed threat score of 75.
            activeHosts.filter { it.isLikelyCamera }.forEach { host ->
                repository.saveSignal(
                    DetectedSignalEntity(
                        signalType = "WIFI",
                        identifier = host.ipAddress,
                        displayName = host.vendor,
                        vendor = host.vendor,
                        rssiOrValue = 100f,
                        threatScore = 75,
                        deviceType = "IP_CAMERA",
                        details = "Open surveillance ports: ${host.openPorts.joinToString()}"
                    )
                )
            }
        }
    }

    /**
     * This is fire-and-forget: callers get no result, and any failure surfaces only inside the
     * coroutine.
     */
    fun deleteSession(id: Long) {
        viewModelScope.launch {
            repository.deleteSession(id)
        }
    }

    fun clearSavedSignals() {
        viewModelScope.launch {
            repository.clearSignals()
        }
    }

    /**
     * Builds the text synchronously from each flow's current .value. The header counts come from
     * the report, which filters out disabled modules and can lag or still be the placeholder. The
     * device lists come straight from the engines, so the two can disagree.
     */
    fun exportThreatReportText(): String {
        val r = threatReport.value
        val bleDevices = bleEngine.discoveredDevices.value
        val wifiHosts = wifiEngine.discoveredHosts.value
        val mag = magnetometerEngine.currentReading.value
        val compass = compassEngine.telemetry.value

        return buildString {
            appendLine("==========================================")
            appendLine("  GHOSTSWEEP COUNTER-SURVEILLANCE REPORT  ")
            appendLine("==========================================")
            // The timestamp uses the device's default locale at the moment of export.
            appendLine("Timestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
            appendLine("Threat Level: ${r.overallThreatLevel.label} (Score: ${r.compositeThreatScore}/100)")
            // %03.0f rounds the heading and zero-pads it to three digits; for example, 7.6 becomes
            // "008".
            appendLine("Compass Azimuth: ${String.format("%03.0f", compass.heading)}° ${compass.cardinal} (Accuracy: ${compass.accuracy.label})")
            appendLine()
            appendLine("--- AIRSPACE SUMMARY ---")
            appendLine("• Stalking Trackers Detected: ${r.detectedTrackersCount}")
            appendLine("• Network IP Cameras Detected: ${r.detectedCamerasCount}")
            appendLine("• Magnetic Anomaly Detected: ${if (r.magneticAnomalyDetected) "YES (Δ${mag.delta} μT)" else "NO"}")
            appendLine("• Ultrasonic Beacon Detected: ${if (r.ultrasonicDetected) "YES" else "NO"}")
            appendLine()
            appendLine("--- DETECTED BLE DEVICES (${bleDevices.size}) ---")
            bleDevices.forEach { d ->
                appendLine("• [${d.deviceType.displayName}] MAC: ${d.macAddress} | RSSI: ${d.rssi} dBm (~${d.distanceMeters}m) | Follow: ${d.followingScore}%")
            }
            appendLine()
            appendLine("--- DETECTED WI-FI HOSTS (${wifiHosts.size}) ---")
            wifiHosts.forEach { h ->
                appendLine("• IP: ${h.ipAddress} | Vendor: ${h.vendor} | Camera: ${if (h.isLikelyCamera) "YES" else "NO"} | Ports: ${h.openPorts.joinToString()}")
            }
            appendLine()
            appendLine("--- CONTRIBUTING RISK FACTORS ---")
            // When no factors are present, a single fixed clear line stands in for the list.
            if (r.contributingFactors.isEmpty()) {
                appendLine("None - Physical environment clear.")
            } else {
                r.contributingFactors.forEach { f -> appendLine("• $f") }
            }
            appendLine()
            appendLine("--- RECOMMENDED ACTIONS ---")
            r.recommendedActions.forEach { act -> appendLine("• $act") }
            appendLine("==========================================")
        }
    }

    /**
     * The subnet scan and beep loop live in viewModelScope, which is cancelled on clear. The
     * remaining engines and the shared tone player are stopped and released explicitly here.
     */
    override fun onCleared() {
        super.onCleared()
        compassEngine.stop()
        bleEngine.stopScan()
        magnetometerEngine.stop()
        ultrasonicEngine.stopSweep()
        opticalEngine.cleanup()
        cameraLiveFeedEngine.stopLiveStream()
        GeigerTonePlayer.release()
    }
}
