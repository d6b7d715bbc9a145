package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.ui.components.InAppUpdateDialog
import com.example.ui.components.InitialHandshakeScreen
import com.example.ui.components.LicenseManagementDialog
import com.example.ui.components.TrialActiveBanner
import com.example.ui.components.TrialExpiredLockoutScreen
import com.example.ui.components.TacticalBottomBar
import com.example.ui.components.TacticalTopBar
import com.example.ui.screens.BleRadarScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.IntelLimitsScreen
import com.example.ui.screens.MagnetometerScreen
import com.example.ui.screens.OpticalScreen
import com.example.ui.screens.RoomWizardScreen
import com.example.ui.screens.UltrasonicScreen
import com.example.ui.screens.WifiCameraScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.textSecondary
import com.example.ui.theme.warningAmber
import com.example.viewmodel.AppNavScreen
import com.example.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme { MainAppContent(viewModel) }
        }
    }
}

@Composable
fun MainAppContent(viewModel: MainViewModel) {
    val context = LocalContext.current

    val currentScreen by viewModel.currentScreen.collectAsState()
    val threatReport by viewModel.threatReport.collectAsState()
    val isForegroundActive by viewModel.isForegroundServiceActive.collectAsState()
    val licenseState by viewModel.licenseState.collectAsState()
    val trialState by viewModel.trialState.collectAsState()
    val updateInfo by viewModel.updateInfo.collectAsState()
    val isLicenseDialogOpen by viewModel.isLicenseDialogOpen.collectAsState()
    
    // Permission gathering logic
    val requiredPermissions = remember {
        val list = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_SCAN)
            list.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31 and POST_NOTIFICATIONS only
        // from API 33. Adding them on older releases would make checkSelfPermission report them as
        // not granted, so the banner below would never clear.
        list.toTypedArray()
    }

    // Checked once, when this composable is first composed. After that it changes only through the
    // launcher result below, not when permissions change in system settings.
    var hasMissingPermissions by remember { 
        mutableStateOf(
            requiredPermissions.any {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        hasMissingPermissions = result.values.any { !it }
        if (!hasMissingPermissions) {
            viewModel.startMasterSweep()
        }
    }

    // Launch permission request automatically on start
    LaunchedEffect(Unit) {
        // Runs once each time this composable enters composition. Exactly one path starts the
        // sweep: here when everything is already granted, otherwise the launcher callback does it
        // after a full grant.
        if (hasMissingPermissions) {
            permissionLauncher.launch(requiredPermissions)
        } else {
            viewModel.startMasterSweep()
        }
    }

    // Trial gating logic
    if (!licenseState.isActivated && trialState.isHandshakeRequired) {
        InitialHandshakeScreen(
            licenseManager = viewModel.licenseManager,
            onSkip = { viewModel.openLicenseDialog() }
        )
    } else if (!licenseState.isActivated && trialState.isInitialized && !trialState.isTrialActive) {
        TrialExpiredLockoutScreen(licenseManager = viewModel.licenseManager)
    } else {
        // Back returns to the dashboard from any other screen
        BackHandler(enabled = currentScreen != AppNavScreen.DASHBOARD) {
            viewModel.navigateTo(AppNavScreen.DASHBOARD)
        }

        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .background(deepVoid),
            topBar = {
                TacticalTopBar(
                    currentScreen = currentScreen,
                    overallThreatLevel = threatReport.overallThreatLevel,
                    isGuardRunning = isForegroundActive,
                    isLicensed = licenseState.isActivated,
                    onToggleForegroundService = { viewModel.toggleForegroundService() },
                    onOpenWizard = { viewModel.navigateTo(AppNavScreen.SWEEP_WIZARD) },
                    onOpenIntel = { viewModel.navigateTo(AppNavScreen.COUNTER_INTEL) },
                    onOpenLicense = { viewModel.openLicenseDialog() }
                )
            },
            bottomBar = {
                TacticalBottomBar(
                    currentScreen = currentScreen,
                    onSelectScreen = { viewModel.navigateTo(it) }
                )
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .background(deepVoid)
            ) {
                // Soft trial banner notice
                if (!licenseState.isActivated && trialState.isTrialActive) {
                    // Shown only during an unactivated, still-running trial. It sits above the
                    // permission banner, and both push the screen content down.
                    TrialActiveBanner(
                        daysRemaining = trialState.daysLeft,
                        onOpenLicense = { viewModel.openLicenseDialog() }
                    )
                }

                // Permission rationale / status banner if active sweep requirements are missed
                if (hasMissingPermissions) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .testTag("permission_rationale_banner"),
                        colors = CardDefaults.cardColors(containerColor = surfaceDark),
                        border = CardDefaults.outlinedCardBorder().copy(
                            brush = Brush.horizontalGradient(listOf(warningAmber, neonCyan))
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Decorative. The title text next to it carries the meaning, so there
                            // is no content description.
                            Icon(
                                imageVector = Icons.Default.Security,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = warningAmber
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            
                            // Weight makes the text take the leftover width, which keeps the GRANT
                            // button at its natural size.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "SENSOR PERMISSIONS NEEDED",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = warningAmber,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace
                                    )
                                )
                                Text(
                                    text = "BLE, Camera & Mic required for counter-surveillance sweeps. 100% processed on-device.",
                                    style = MaterialTheme.typography.bodySmall.copy(
                                        color = textSecondary,
                                        fontSize = 11.sp
                                    )
                                )
                            }
                            
                            Spacer(modifier = Modifier.width(8.dp))
                            // Asks for the full list again, not just the missing ones. Already
                            // granted entries come back as granted, so the result check still
                            // applies.
                            Button(
                                onClick = { permissionLauncher.launch(requiredPermissions) },
                                modifier = Modifier.testTag("grant_permissions_button"),
                                colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = deepVoid)
                            ) {
                                Text("GRANT", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // Screen content container
                Box(modifier = Modifier.fillMaxSize()) {
                    // Every AppNavScreen value has its own branch. A new value needs one here
                    // before anything is drawn for it. The first three screens and the wizard and
                    // history screens get the whole view model, while the rest get a single engine
                    // from it.
                    when (currentScreen) {
                        AppNavScreen.DASHBOARD -> {
                            DashboardScreen(
                                viewModel = viewModel,
                                threatReport = threatReport,
                                onNavigate = { viewModel.navigateTo(it) }
                            )
                        }
                        AppNavScreen.BLE_RADAR -> {
                            BleRadarScreen(viewModel = viewModel)
                        }
                        AppNavScreen.WIFI_CAMERA -> {
                            WifiCameraScreen(viewModel = viewModel)
                        }
                        AppNavScreen.OPTICAL_LENS -> {
                            OpticalScreen(engine = viewModel.opticalEngine)
                        }
                        AppNavScreen.MAGNETOMETER -> {
                            MagnetometerScreen(engine = viewModel.magnetometerEngine)
                        }
                        AppNavScreen.ULTRASONIC -> {
                            UltrasonicScreen(engine = viewModel.ultrasonicEngine)
                        }
                        AppNavScreen.SWEEP_WIZARD -> {
                            RoomWizardScreen(
                                viewModel = viewModel,
                                onNavigate = { viewModel.navigateTo(it) }
                            )
                        }
                        AppNavScreen.THREAT_HISTORY -> {
                            HistoryScreen(viewModel = viewModel)
                        }
                        AppNavScreen.COUNTER_INTEL -> {
                            IntelLimitsScreen()
                        }
                    }
                }
            }
        }
    }

    // Modal dialogs running above
    if (isLicenseDialogOpen) {
        // Placed outside the gating branches, so this dialog can appear over the handshake and
        // lockout screens too. The handshake's onSkip relies on that to open it.
        LicenseManagementDialog(
            licenseManager = viewModel.licenseManager,
            onDismiss = { viewModel.closeLicenseDialog() }
        )
    }

    // A null value or hasUpdate false shows nothing. Dismissal goes through the license manager,
    // and the dialog goes away only when updateInfo changes.
    updateInfo?.let { info ->
        if (info.hasUpdate) {
            InAppUpdateDialog(
                updateInfo = info,
                onDismiss = { viewModel.licenseManager.dismissUpdateDialog() }
            )
        }
    }
}
