/*
 * Renders the main dashboard as one scrolling list. It reads five StateFlows from MainViewModel
 * and its engines, combines them with the threatReport handed in by the caller, and passes the
 * results down as plain values and callbacks to a threat overview card, a wizard entry card, four
 * sensor tiles, an insights card and two navigation buttons. User actions go back up only through
 * lambdas: sweep, beep, radar-mode and save calls reach the view model, share builds an Android
 * send intent, and each tile or nav button calls onNavigate with an AppNavScreen. The only state
 * held here is sessionSaved, which adds a confirmation banner after the first save. The two
 * private composables below hold no state of their own; they redraw only from their parameters.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CompassCalibration
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.engine.RadarDisplayMode
import com.example.model.BleDeviceDiscovery
import com.example.model.MultiSignalThreatReport
import com.example.model.ThreatLevel
import com.example.ui.components.TacticalRadarScope
import com.example.ui.theme.cyberBlue
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.surfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed
import com.example.ui.theme.warningAmber
import com.example.viewmodel.AppNavScreen
import com.example.viewmodel.MainViewModel

/**
 * threatReport is a parameter and is not collected here, so the caller decides when it changes.
 * The screen recomposes whenever that argument changes or any of the five flows collected below
 * emits a new value.
 */
@Composable
fun DashboardScreen(
    viewModel: MainViewModel,
    threatReport: MultiSignalThreatReport,
    onNavigate: (AppNavScreen) -> Unit
) {
    // collectAsState subscribes while this composable is in composition and stops when it leaves.
    // discoveredDevices is used only by the radar scope in the overview card; the tracker count
    // shown on the tiles comes from threatReport instead.
    val discoveredDevices by viewModel.bleEngine.discoveredDevices.collectAsState()
    // This flag drives both the sweep button styling and the radar's sweepActive input, so the two
    // always show the same state.
    val masterSweepActive by viewModel.isMasterSweepActive.collectAsState()
    // Read only to style the beep toggle. The toggle itself calls back into the view model, and
    // the new value arrives here through this flow rather than being flipped locally.
    val scanBeepEnabled by viewModel.isScanBeepEnabled.collectAsState()
    // Only smoothHeading is taken from the telemetry. It is forwarded to the radar scope as its
    // deviceHeadingDeg argument.
    val compassTelemetry by viewModel.compassEngine.telemetry.collectAsState()
    // Forwarded to the radar scope. Tapping the radar calls toggleRadarMode, and the new mode
    // comes back through this same flow.
    val radarDisplayMode by viewModel.compassEngine.radarMode.collectAsState()
    // The context is captured during composition because the share lambda runs later from a click,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // This is plain remember, not rememberSaveable, so the flag resets to false whenever the
    // screen leaves composition or the activity is recreated. Nothing here sets it back to false,
    // so once shown the banner stays until that reset.
    var sessionSaved by remember { mutableStateOf(false) }

    // background is applied before padding, so the dark fill covers the full width while items are
    // inset by 12dp on each side. Items therefore measure against the screen width minus 24dp,
    // which matters for the 300dp breakpoint in the sensor grid below.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Threat Overview Card at the top
        item {
            // All arguments here are read-only snapshots; state changes happen only through the
            // lambdas. onSaveSession both asks the view model to save under a fixed session name
            // and flips sessionSaved, so the banner item is inserted on the next recomposition.
            ThreatOverviewCard(
                report = threatReport,
                devices = discoveredDevices,
                sweepActive = masterSweepActive,
                beepEnabled = scanBeepEnabled,
                heading = compassTelemetry.smoothHeading,
                radarMode = radarDisplayMode,
                onRadarTap = { viewModel.compassEngine.toggleRadarMode() },
                onToggleSweep = {
                    viewModel.toggleMasterSweep()
                },
                onToggleBeep = {
                    viewModel.toggleScanBeep()
                },
                onSaveSession = {
                    viewModel.saveCurrentSession("Room Perimeter Scan")
                    sessionSaved = true
                },
                onShare = {
                    val reportText = viewModel.exportThreatReportText()
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        // text/plain together with SUBJECT and TEXT extras is the standard
                        // ACTION_SEND shape. Wrapping the intent in createChooser makes the system
                        // show its picker on every share instead of reusing a default app.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "GhostSweep Threat Assessment")
                        putExtra(Intent.EXTRA_TEXT, reportText)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, "Share Threat Assessment Report"))
                }
            )
        }

        // Session Saved archive banner
        if (sessionSaved) {
            // This item exists only while sessionSaved is true. Because no item has a key,
            // inserting it shifts the list position of every item after it.
            item {
                // One colour value is reused for the icon tint, the text colour and the start of
                // the border gradient, so changing it here recolours all three.
                val hexGreen = Color(0xFF4CAF50)
                // The container uses its own separate colour at 15% alpha. The border keeps the
                // default outlined width and only swaps in a horizontal gradient brush.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1b5e20).copy(alpha = 0.15f)),
                    border = CardDefaults.outlinedCardBorder().copy(brush = Brush.horizontalGradient(listOf(hexGreen, neonCyan)))
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has no content description, so screen readers announce only the
                        // text beside it.
                        Icon(Icons.Default.History, contentDescription = null, tint = hexGreen, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        // weight(1f) gives the text whatever width is left after the 18dp icon and
                        // 8dp spacer. Together with softWrap false and maxLines 1, longer text is
                        // cut off with an ellipsis instead of wrapping.
                        Text(
                            text = "Current detection telemetry is permanently cataloged to local forensic logs.",
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall.copy(color = hexGreen, fontSize = 11.sp),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }

        // Start Room Wizard action card
        item {
            // The whole card is the tap target and always opens SWEEP_WIZARD. The test tag lets UI
            // tests find it regardless of its visible text.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onNavigate(AppNavScreen.SWEEP_WIZARD) }
                    .testTag("start_room_wizard_card"),
                colors = CardDefaults.cardColors(containerColor = surfaceElevated),
                border = CardDefaults.outlinedCardBorder().copy(
                    brush = Brush.horizontalGradient(listOf(neonCyan, cyberBlue))
                )
            ) {
                Row(
                    modifier = Modifier.padding(14.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Background and border both use CircleShape, so the 44dp badge is drawn as a
                    // filled ring with the icon centred inside it.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(neonCyan.copy(alpha = 0.1f), CircleShape)
                            .border(1.dp, neonCyan.copy(alpha = 0.3f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.AutoFixHigh, contentDescription = "Wizard", tint = neonCyan, modifier = Modifier.size(22.dp))
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    // weight(1f) makes the text column take the leftover width, which pins the
                    // chevron to the card's right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "START ROOM SWEEP WIZARD",
                            style = MaterialTheme.typography.labelLarge.copy(
                                color = textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp
                            )
                        )
                        Text(
                            text = "Guided RSSI triangulation to locate hidden trackers or IR cameras.",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = textSecondary,
                                fontSize = 11.sp,
                                fontStyle = FontStyle.Italic
                            )
                        )
                    }
                    // The chevron is decorative only; the click is handled by the card itself.
                    Icon(Icons.Default.ChevronRight, contentDescription = null, tint = neonCyan)
                }
            }
        }

        // 4 Key environmental Signal Telemetry streams (Grid format)
        item {
            // The header and grid share one list item, so they scroll as a single block.
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "ENVIRONMENTAL SENSOR ARRAYS",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = textSecondary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.sp
                    )
                )
                // This spacer separates the section label from the sensor tiles.
                Spacer(modifier = Modifier.height(8.dp))

                // Smart responsive layout: stack sensors vertically if width is too constrained (< 300dp)
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // maxWidth here is the item width, which is the screen width minus the list's
                    // 24dp horizontal padding. A 320dp window gives 296dp, so the tiles stack one
                    // per row. A 360dp window gives 336dp, which selects the two-by-two grid,
                    // where each tile is (336 − 8) / 2 = 164dp wide. The four tile definitions are
                    // written out in both branches, so any change to a title, value, tint rule or
                    // destination has to be made in both. Tint rules: more than zero trackers
                    // gives amber, more than zero cameras gives red, a magnetic anomaly gives red,
                    // an ultrasonic detection gives amber, and anything else gives cyan.
                    if (maxWidth < 300.dp) {
                        // Stacked layout for narrow screens
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // 1. BLE Tracking Radar metric card
                            SensorMetricCard(
                                title = "BLE TRACKERS",
                                value = "${threatReport.detectedTrackersCount} ACTIVE",
                                subtitle = "AirTag / SmartTag",
                                icon = Icons.Default.Radar,
                                tint = if (threatReport.detectedTrackersCount > 0) warningAmber else neonCyan,
                                onClick = { onNavigate(AppNavScreen.BLE_RADAR) }
                            )

                            // 2. WiFi Cam listing metric card
                            SensorMetricCard(
                                title = "WI-FI CAMS",
                                value = "${threatReport.detectedCamerasCount} FOUND",
                                subtitle = "RTSP / ONVIF Ports",
                                icon = Icons.Default.Wifi,
                                tint = if (threatReport.detectedCamerasCount > 0) threatRed else neonCyan,
                                onClick = { onNavigate(AppNavScreen.WIFI_CAMERA) }
                            )

                            // 3. Magnetic Anomaly metric card
                            SensorMetricCard(
                                title = "MAGNETOMETER",
                                value = if (threatReport.magneticAnomalyDetected) "ANOMALY" else "NORMAL",
                                subtitle = "EMF Coil Detection",
                                icon = Icons.Default.CompassCalibration,
                                tint = if (threatReport.magneticAnomalyDetected) threatRed else neonCyan,
                                onClick = { onNavigate(AppNavScreen.MAGNETOMETER) }
                            )

                            // 4. Ultrasonic Beacon metric card
                            SensorMetricCard(
                                title = "ULTRASONIC / GSM",
                                value = if (threatReport.ultrasonicDetected) "BEACON ALERT" else "QUIET",
                                subtitle = "18-22 kHz & GSM Burst",
                                icon = Icons.Default.Mic,
                                tint = if (threatReport.ultrasonicDetected) warningAmber else neonCyan,
                                onClick = { onNavigate(AppNavScreen.ULTRASONIC) }
                            )
                        }
                    } else {
                        // Two-column weighted Column & Row layout for standard screens
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Row 1
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // 1. BLE Tracking Radar metric card
                                SensorMetricCard(
                                    title = "BLE TRACKERS",
                                    value = "${threatReport.detectedTrackersCount} ACTIVE",
                                    subtitle = "AirTag / SmartTag",
                                    icon = Icons.Default.Radar,
                                    tint = if (threatReport.detectedTrackersCount > 0) warningAmber else neonCyan,
                                    modifier = Modifier.weight(1f),
                                    onClick = { onNavigate(AppNavScreen.BLE_RADAR) }
                                )

                                // 2. WiFi Cam listing metric card
                                SensorMetricCard(
                                    title = "WI-FI CAMS",
                                    value = "${threatReport.detectedCamerasCount} FOUND",
                                    subtitle = "RTSP / ONVIF Ports",
                                    icon = Icons.Default.Wifi,
                                    tint = if (threatReport.detectedCamerasCount > 0) threatRed else neonCyan,
                                    modifier = Modifier.weight(1f),
                                    onClick = { onNavigate(AppNavScreen.WIFI_CAMERA) }
                                )
                            }

                            // Row 2
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // 3. Magnetic Anomaly metric card
                                SensorMetricCard(
                                    title = "MAGNETOMETER",
                                    value = if (threatReport.magneticAnomalyDetected) "ANOMALY" else "NORMAL",
                                    subtitle = "EMF Coil Detection",
                                    icon = Icons.Default.CompassCalibration,
                                    tint = if (threatReport.magneticAnomalyDetected) threatRed else neonCyan,
                                    modifier = Modifier.weight(1f),
                                    onClick = { onNavigate(AppNavScreen.MAGNETOMETER) }
                                )

                                // 4. Ultrasonic Beacon metric card
                                SensorMetricCard(
                                    title = "ULTRASONIC / GSM",
                                    value = if (threatReport.ultrasonicDetected) "BEACON ALERT" else "QUIET",
                                    subtitle = "18-22 kHz & GSM Burst",
                                    icon = Icons.Default.Mic,
                                    tint = if (threatReport.ultrasonicDetected) warningAmber else neonCyan,
                                    modifier = Modifier.weight(1f),
                                    onClick = { onNavigate(AppNavScreen.ULTRASONIC) }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Multi-signal correlated insights
        item {
            // Both gradient stops use the same colour, so the border looks solid while still going
            // through the brush-based copy used elsewhere.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = surfaceDark),
                border = CardDefaults.outlinedCardBorder().copy(
                    brush = Brush.horizontalGradient(listOf(surfaceBorder, surfaceBorder))
                )
            ) {
                // The icon row, the optional factors block and the recommendations all sit in one
                // column inside a single list item.
                Column(modifier = Modifier.padding(14.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The tint is built by passing severityColorHex straight to Color, the
                            // same conversion ThreatOverviewCard uses. The shield icon and the
                            // overview badge therefore always share a colour.
                            Icon(
                                Icons.Default.Security,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(threatReport.overallThreatLevel.severityColorHex)
                            )
                            // This spacer separates the shield icon from the section title.
                            Spacer(modifier = Modifier.width(8.dp))
                            // maxLines 1 with an ellipsis stops the title from wrapping under the
                            // icon on narrow screens.
                            Text(
                                text = "CROSS-SIGNAL FORENSIC INSIGHTS",
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleSmall.copy(
                                    color = textPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                        }

                        // This gap sits above the factors block, or above the recommendations when
                        // there are no factors.
                        Spacer(modifier = Modifier.height(10.dp))

                        // The header, the bullets and the trailing 8dp spacer all sit inside this
                        // check. When the list is empty, nothing is drawn and no extra gap is left
                        // before the recommendations.
                        if (threatReport.contributingFactors.isNotEmpty()) {
                            // The amber colour sets this header apart from the cyan
                            // recommendations header below.
                            Text(
                                text = "Contributing Signal Indicators:",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = warningAmber,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                            // Each factor becomes its own Text inside one list item. The whole
                            // list is composed at once rather than lazily, and it grows the card's
                            // height with each entry.
                            threatReport.contributingFactors.forEach { factor ->
                                Text(
                                    text = "• $factor",
                                    style = MaterialTheme.typography.bodySmall.copy(
                                        color = textPrimary,
                                        fontSize = 11.sp,
                                        lineHeight = 15.sp
                                    ),
                                    modifier = Modifier.padding(vertical = 2.dp)
                                )
                            }
                            // This spacer is inside the check, so it appears only when factors
                            // were drawn.
                            Spacer(modifier = Modifier.height(8.dp))
                        }

                        // Unlike the factors header, this one is always drawn. If
                        // recommendedActions is empty, the header appears with nothing under it.
                        Text(
                            text = "Forensic Recommendations:",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = neonCyan,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                        // Each action is prefixed with an arrow glyph and drawn in the secondary
                        // text colour, one Text per entry.
                        threatReport.recommendedActions.forEach { action ->
                            Text(
                                text = "➔ $action",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = textSecondary,
                                    fontSize = 11.sp,
                                    lineHeight = 15.sp
                                ),
                                modifier = Modifier.padding(vertical = 2.dp)
                            )
                        }
                    }
                }
        }

        // Bottom navigation to case history and limits
        item {
            // Top alignment keeps the two buttons level even if one of them grows taller.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each button has weight 1f, so the two split the row equally after the 8dp gap.
                // The border is the default enabled outlined border with only its brush replaced.
                OutlinedButton(
                    onClick = { onNavigate(AppNavScreen.THREAT_HISTORY) },
                    modifier = Modifier.weight(1f).testTag("nav_history_button"),
                    border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                        brush = Brush.horizontalGradient(listOf(surfaceBorder, surfaceBorder))
                    )
                ) {
                    // This icon is decorative; the CASES label carries the meaning.
                    Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.size(16.dp), tint = textPrimary)
                    // The spacer keeps the icon and label from touching inside the button.
                    Spacer(modifier = Modifier.width(4.dp))
                    // softWrap false, maxLines 1 and an ellipsis keep the label on one line within
                    // the button's half-row width.
                    Text(
                        text = "CASES",
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall.copy(color = textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    )
                }

                // This button opens COUNTER_INTEL and uses the same styling as the CASES button.
                OutlinedButton(
                    onClick = { onNavigate(AppNavScreen.COUNTER_INTEL) },
                    modifier = Modifier.weight(1f).testTag("nav_limits_button"),
                    border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                        brush = Brush.horizontalGradient(listOf(surfaceBorder, surfaceBorder))
                    )
                ) {
                    // This icon is decorative; the LIMITS label carries the meaning.
                    Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = textPrimary)
                    // The spacer keeps the icon and label from touching inside the button.
                    Spacer(modifier = Modifier.width(4.dp))
                    // The same one-line, ellipsised label rules as CASES apply here.
                    Text(
                        text = "LIMITS",
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall.copy(color = textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    )
                }
            }
        }
    }
}

/**
 * Draws the top summary card: a severity badge, the radar scope, the composite score, a message
 * for the threat level, and two rows of action buttons. It holds no state; sweepActive and
 * beepEnabled decide the look of the two toggles, and every tap is passed straight to the matching
 * callback. onShare being null removes the share button entirely, while onRadarTap is handed to
 * TacticalRadarScope as is, null or not. The defaults let a caller leave out beep, heading, radar
 * mode and share.
 */
@Composable
private fun ThreatOverviewCard(
    report: MultiSignalThreatReport,
    devices: List<BleDeviceDiscovery>,
    sweepActive: Boolean,
    beepEnabled: Boolean = false,
    heading: Float = 0f,
    radarMode: RadarDisplayMode = RadarDisplayMode.HEADING_UP,
    onRadarTap: (() -> Unit)? = null,
    onToggleSweep: () -> Unit,
    onToggleBeep: () -> Unit = {},
    onSaveSession: () -> Unit,
    onShare: (() -> Unit)? = null
) {
    // The colour is computed once per recomposition and reused for the border gradient, the badge
    // fill and outline, and the score text, so all four follow overallThreatLevel together.
    val severityColor = Color(report.overallThreatLevel.severityColorHex)

    // The vertical gradient fades from the severity colour at 60% alpha at the top to the neutral
    // border colour at the bottom.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surfaceDark),
        border = CardDefaults.outlinedCardBorder().copy(
            brush = Brush.verticalGradient(listOf(severityColor.copy(alpha = 0.6f), surfaceBorder))
        )
    ) {
        // Centring matters for the children that do not fill the width: the score row and the
        // message sit in the middle of the card.
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // SpaceBetween pushes the label to the left edge and the severity badge to the right
            // edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This is a fixed caption; the changing part is the badge beside it.
                Text(
                    text = "ENVIRONMENT THREAT LEVEL",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = textSecondary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 0.8.sp
                    )
                )
                // Background and border are applied before padding, so the rounded fill and
                // outline enclose the padded label rather than hugging the text tightly.
                Box(
                    modifier = Modifier
                        .background(severityColor.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                        .border(1.dp, severityColor, RoundedCornerShape(4.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                ) {
                    // The badge text comes from the level's label, not from the message chosen
                    // further down.
                    Text(
                        text = report.overallThreatLevel.label,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = severityColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }
            }

            // This spacer separates the header row from the radar scope.
            Spacer(modifier = Modifier.height(10.dp))

            // The tactical detection radar scope itself — tap to cycle display mode
            TacticalRadarScope(
                modifier = Modifier.fillMaxWidth().widthIn(max = 240.dp),
                devices = devices,
                sweepActive = sweepActive,
                deviceHeadingDeg = heading,
                radarDisplayMode = radarMode,
                onRadarTap = onRadarTap
            )

            // This spacer separates the radar from the score row.
            Spacer(modifier = Modifier.height(8.dp))

            // Bottom alignment together with the 4dp bottom padding on "/100" lines the small
            // suffix up near the foot of the large number.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // The score is printed exactly as given. The "/100" suffix is only a label, and
                // nothing here limits the value to that range.
                Text(
                    text = report.compositeThreatScore.toString(),
                    style = MaterialTheme.typography.displaySmall.copy(
                        color = severityColor,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace
                    )
                )
                // The suffix uses the secondary colour so that only the number carries the
                // severity colour.
                Text(
                    text = "/100",
                    modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.titleSmall.copy(
                        color = textSecondary,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace
                    )
                )
            }

            // This when is used as an expression and has no else branch, so it must cover every
            // ThreatLevel. Adding a new level will not compile until a message is added here.
            val messageText = when (report.overallThreatLevel) {
                ThreatLevel.CLEAN -> "Airspace clear. No covert beacons or suspect cameras found."
                ThreatLevel.LOW -> "Ambient BLE devices in range. Low counter-surveillance risk."
                ThreatLevel.MEDIUM -> "Elevated electronic anomalies detected. Physical verification advised."
                ThreatLevel.HIGH -> "High probability of active tracking tag or surveillance cam present."
                ThreatLevel.CRITICAL -> "CRITICAL THREAT: Multiple correlated surveillance vectors active nearby."
            }
            // The text is centred to match the card's centred layout, with small padding so long
            // messages do not touch the card edges.
            Text(
                text = messageText,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp
                ),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                textAlign = TextAlign.Center
            )

            // The two controls below split the row 1.15 to 0.95 after a 10dp gap. With 300dp of
            // content, that is 290dp split into about 159dp for sweep and 131dp for beep. While
            // sweepActive is true, the sweep button shows a faint red fill, red content, a 1.5dp
            // red border and a Stop icon. While it is false, it shows a solid cyan fill with dark
            // content, no border and a Play icon.
            Spacer(modifier = Modifier.height(10.dp))

            // --- Control row: Sweep + Beep side-by-side ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 1. Sweep Start/Stop Toggle Master Button
                Button(
                    onClick = { onToggleSweep() },
                    modifier = Modifier
                        .weight(1.15f)
                        .height(44.dp)
                        .testTag("sweep_refresh_button"),
                    shape = RoundedCornerShape(8.dp),
                    colors = if (sweepActive)
                        ButtonDefaults.buttonColors(
                            containerColor = threatRed.copy(alpha = 0.22f),
                            contentColor = threatRed
                        )
                    else
                        ButtonDefaults.buttonColors(
                            containerColor = neonCyan,
                            contentColor = deepVoid
                        ),
                    border = if (sweepActive) BorderStroke(1.5.dp, threatRed) else null
                ) {
                    // The content description names the action a tap will take, not the current
                    // state.
                    Icon(
                        imageVector = if (sweepActive) Icons.Default.Stop else Icons.Default.PlayArrow,
                        contentDescription = if (sweepActive) "Stop Sweep" else "Start Sweep",
                        modifier = Modifier.size(18.dp),
                        tint = if (sweepActive) threatRed else deepVoid
                    )
                    // The spacer separates the icon from the label.
                    Spacer(modifier = Modifier.width(6.dp))
                    // The label colour repeats the button's content colour explicitly, so the text
                    // matches the icon tint in both states.
                    Text(
                        text = if (sweepActive) "STOP SWEEP" else "START SWEEP",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 11.5.sp,
                            letterSpacing = 0.8.sp,
                            color = if (sweepActive) threatRed else deepVoid
                        ),
                        maxLines = 1
                    )
                }

                // 2. Scan Beep Sound Toggle
                OutlinedButton(
                    onClick = { onToggleBeep() },
                    modifier = Modifier
                        .weight(0.95f)
                        .height(44.dp)
                        .testTag("scan_beep_toggle_button"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (beepEnabled) neonCyan.copy(alpha = 0.12f) else surfaceElevated,
                        contentColor = if (beepEnabled) neonCyan else textSecondary
                    ),
                    border = BorderStroke(1.dp, if (beepEnabled) neonCyan else surfaceBorder)
                ) {
                    // The auto-mirrored icons flip in right-to-left layouts. As with the sweep
                    // button, the description names the action a tap will take.
                    Icon(
                        imageVector = if (beepEnabled) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                        contentDescription = if (beepEnabled) "Mute Scan Beep" else "Enable Scan Beep",
                        modifier = Modifier.size(17.dp),
                        tint = if (beepEnabled) neonCyan else textSecondary
                    )
                    // The spacer separates the icon from the label.
                    Spacer(modifier = Modifier.width(6.dp))
                    // The label's colour logic matches the icon tint and the button border, so all
                    // three switch together on beepEnabled.
                    Text(
                        text = if (beepEnabled) "BEEP ON" else "BEEP OFF",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp,
                            letterSpacing = 0.5.sp,
                            color = if (beepEnabled) neonCyan else textSecondary
                        ),
                        maxLines = 1
                    )
                }
            }

            // This spacer separates the two control rows.
            Spacer(modifier = Modifier.height(8.dp))

            // --- Control row 2: Save Report + Share (optional) side-by-side ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onSaveSession is passed straight through. On the dashboard it both saves the
                // session and raises the saved banner. With weight 1f, this button fills the whole
                // row when the share button is absent and half of it otherwise.
                OutlinedButton(
                    onClick = onSaveSession,
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .testTag("save_session_button"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = surfaceDark
                    ),
                    border = BorderStroke(1.dp, surfaceBorder)
                ) {
                    // The spacer keeps the icon and label from touching inside the button.
                    Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(14.dp), tint = textPrimary)
                    Spacer(modifier = Modifier.width(5.dp))
                    Text("SAVE REPORT", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 11.sp, color = textPrimary))
                }

                // onShare is a function parameter, so inside this check Kotlin smart-casts it to a
                // non-null function type. That is what allows it to be passed directly as onClick.
                if (onShare != null) {
                    // When present, the share button takes the other equal half of the row and
                    // uses the same styling as the save button.
                    OutlinedButton(
                        onClick = onShare,
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .testTag("share_report_button"),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = surfaceDark),
                        border = BorderStroke(1.dp, surfaceBorder)
                    ) {
                        // This icon is decorative; the SHARE label carries the meaning.
                        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(14.dp), tint = textPrimary)
                        Spacer(modifier = Modifier.width(5.dp))
                        Text("SHARE", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 11.sp, color = textPrimary))
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable sensor tile: a subtitle and icon on top, then the title in the tint colour,
 * then the value in the secondary colour. The caller's modifier comes first in the chain, so a
 * weight set in the grid row is kept, and the whole card area becomes the click target.
 */
@Composable
private fun SensorMetricCard(
    title: String,
    value: String,
    subtitle: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The test tag is derived from the title: lowercase it, then replace spaces and slashes with
    // underscores. "ULTRASONIC / GSM" becomes "sensor_metric_ultrasonic___gsm". "WI-FI CAMS"
    // becomes "sensor_metric_wi-fi_cams", with the hyphen kept. Renaming a title therefore changes
    // its tag.
    Card(
        modifier = modifier
            .clickable { onClick() }
            .testTag("sensor_metric_${title.lowercase().replace(" ", "_").replace("/", "_")}"),
        colors = CardDefaults.cardColors(containerColor = surfaceElevated),
        border = CardDefaults.outlinedCardBorder().copy(
            brush = Brush.horizontalGradient(listOf(surfaceBorder, surfaceBorder))
        )
    ) {
        // Equal padding on both axes, with top and start arrangement, keeps tile contents flush
        // with the top-left corner whatever the tile's width.
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row with icon and tiny context label
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f, fill = false) lets the subtitle shrink but never stretch. With
                // SpaceBetween, the icon stays at the right edge, and a long subtitle is cut off
                // with an ellipsis instead of pushing the icon out of the tile.
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = textSecondary,
                        fontSize = 9.5.sp,
                        fontFamily = FontFamily.Monospace
                    ),
                    modifier = Modifier.weight(1f, fill = false),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // This spacer keeps a small gap even when the subtitle has been shrunk to its
                // limit.
                Spacer(modifier = Modifier.width(4.dp))
                // The icon tint matches the title colour below, so both change together when a
                // sensor reports a detection.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = tint
                )
            }

            // The title below is drawn in the tint colour and the value in the secondary colour.
            // Both are limited to one line with an ellipsis, so tile height stays the same across
            // the grid.
            Spacer(modifier = Modifier.height(4.dp))

            // Large standout sensor threat status name
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall.copy(
                    color = tint,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Small readout value
            Text(
                text = value,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = textSecondary,
                    fontSize = 9.5.sp,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
