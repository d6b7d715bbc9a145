/*
 * Renders a five-step guided room sweep as one scrolling Compose screen backed by MainViewModel.
 * Two pieces of remembered local state drive it: the current step index and a per-step completion
 * map. Each step's WizardStep entry supplies the text, icon, button label and target screen for
 * the tutorial card. Screen changes go through the onNavigate callback. The view model saves the
 * session, publishes the threat report and exports that report's text. On the last step the screen
 * switches to save-and-finish, adds a Share button and appends the report.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CompassCalibration
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.MultiSignalThreatReport
import com.example.ui.theme.cyberBlue
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.radarGreen
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.surfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.warningAmber
import com.example.viewmodel.AppNavScreen
import com.example.viewmodel.MainViewModel

/**
 * Shows one step at a time out of a fixed list of five. The caller decides what each AppNavScreen
 * passed to onNavigate opens, so this composable never navigates by itself.
 */
@Composable
fun RoomWizardScreen(
    viewModel: MainViewModel,
    onNavigate: (AppNavScreen) -> Unit
) {
    // Zero-based index into steps, kept within 0..steps.size - 1 by the Previous guard and the
    // Next branch. It uses remember rather than rememberSaveable, so it starts again at 0 whenever
    // this composable is recreated, such as after a configuration change.
    var currentStep by remember { mutableIntStateOf(0) }
    // Completion flags keyed by step index, where a step with no entry counts as unchecked. As a
    // snapshot state map, writes from the checkbox or the Next button recompose the checkbox
    // immediately. Like currentStep, it is lost when the composable is recreated.
    val checkedSteps = remember { mutableStateMapOf<Int, Boolean>() }

    // Collected as Compose state so the report item at the bottom redraws whenever the view model
    // publishes a new report. The collection runs on every step, even though the report is shown
    // only on the last one.
    val threatReport: MultiSignalThreatReport by viewModel.threatReport.collectAsState()

    // The step definitions are rebuilt with identical content on each recomposition. Their order
    // matters because currentStep indexes this list, and the last entry gets special handling from
    // the action button, the Next button, the Share button and the report item. The figures inside
    // the instruction strings are display text only; nothing here checks or enforces them.
    val steps = listOf(
        WizardStep(
            title = "STEP 1: RF & BLE PERIMETER SWEEP",
            subtitle = "Active radio scan for stalking tags & wireless bugs",
            icon = Icons.Filled.Radar,
            instructions = listOf(
                "Activate BLE scanning and walk a slow spiral from the center of the room to outer walls.",
                "Observe the Radar and check for unknown Apple, Samsung, Tile, or Meta devices.",
                "If a device shows a Following Score > 50%, use Proximity Hunter mode to isolate its physical position."
            ),
            actionLabel = "Open BLE Radar Scanner",
            targetScreen = AppNavScreen.BLE_RADAR
        ),
        WizardStep(
            title = "STEP 2: WI-FI SUBNET & ROGUE AP AUDIT",
            subtitle = "Scan local IP camera ports & verify encryption",
            icon = Icons.Filled.Wifi,
            instructions = listOf(
                "Ensure your phone is connected to the venue / room Wi-Fi network.",
                "Execute the Subnet Scan to probe all 254 IPs for RTSP (554), ONVIF, and HTTP video streams.",
                "Inspect flagged IP cameras and note their IP/vendor.",
                "Check for Evil Twin alerts if connected to an unencrypted public hotspot."
            ),
            actionLabel = "Open Wi-Fi Cam Hunter",
            targetScreen = AppNavScreen.WIFI_CAMERA
        ),
        WizardStep(
            title = "STEP 3: EMF MAGNETIC COIL INSPECTION",
            subtitle = "Detect hidden speaker magnets, coils & power supplies",
            icon = Icons.Filled.CompassCalibration,
            instructions = listOf(
                "Hold phone in the center of the room and tap 'Calibrate Baseline' (~35-55 μT).",
                "Slowly sweep the phone 2-5 cm across smoke detectors, power outlets, clocks, and lamp bases.",
                "Listen for Geiger haptic clicks indicating an electromagnetic spike (> 25 μT delta).",
                "Correlate anomalies with visible screws or plastic seams."
            ),
            actionLabel = "Open Magnetometer EMF Tool",
            targetScreen = AppNavScreen.MAGNETOMETER
        ),
        WizardStep(
            title = "STEP 4: DARK ROOM OPTICAL LENS STROBE",
            subtitle = "Spot pinhole retroreflection and night-vision IR LEDs",
            icon = Icons.Filled.CameraAlt,
            instructions = listOf(
                "Turn off all room lights and close curtains so the space is completely dark.",
                "Turn on the High-Frequency Strobe Flashlight (5-8 Hz).",
                "Look through the phone camera with the crosshairs focused on mirrors, air vents, and smoke alarms.",
                "Watch for small circular glints: curved camera lenses reflect light back along the strobe axis.",
                "Switch to 'IR Night' filter to check for 850nm purple glowing infrared illuminator LEDs."
            ),
            actionLabel = "Open Optical Strobe Scanner",
            targetScreen = AppNavScreen.OPTICAL_LENS
        ),
        WizardStep(
            title = "STEP 5: CORRELATION SYNTHESIS & LOG",
            subtitle = "Unified room assessment & forensic report logging",
            icon = Icons.Filled.Security,
            instructions = listOf(
                "Review the consolidated Cross-Signal Threat Report below.",
                "Verify that no multi-vector anomalies coincide in the same physical corner.",
                "Save the completed sweep session to the local Room database for your travel logs."
            ),
            actionLabel = "Save Sweep Session to Room DB",
            targetScreen = AppNavScreen.DASHBOARD
        )
    )

    // Indexing stays in range only while currentStep is within 0..4, which both navigation buttons
    // maintain.
    val currentWizardStep = steps[currentStep]
    // A missing key defaults to false, so a step never toggled and never passed with Next shows an
    // empty checkbox.
    val isChecked = checkedSteps[currentStep] ?: false

    // A lazy list of at most four items: the progress card, the step card, the navigation row and,
    // on the last step only, the text report.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {

        item {
            // Progress Tracker
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = surfaceDark),
                border = CardDefaults.outlinedCardBorder().copy(
                    brush = Brush.horizontalGradient(listOf(neonCyan, cyberBlue))
                )
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight gives this label the leftover width and lets it ellipsize, so
                        // the step counter beside it keeps its full width.
                        Text(
                            text = "ROOM SWEEP WIZARD",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = neonCyan,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 0.8.sp,
                                fontSize = 10.5.sp
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(6.dp))
                        // Shows a one-based position; for example, index 2 of five steps reads
                        // "STEP 3/5".
                        Text(
                            text = "STEP ${currentStep + 1}/${steps.size}",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = textSecondary,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Counts the current step as reached, so the bar never starts empty: index 0
                    // gives 1/5 = 0.2 and index 4 gives 5/5 = 1.0. It follows position only and
                    // ignores the checkbox map.
                    val progress = (currentStep.toFloat() + 1f) / steps.size.toFloat()
                    // Progress is passed as a lambda, as the material3 overload expects, so the
                    // value is read when the indicator draws.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = neonCyan,
                        trackColor = surfaceBorder
                    )
                }
            }
        }

        item {
            // Current Step Tutorial Block
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = surfaceElevated),
                border = CardDefaults.outlinedCardBorder().copy(brush = Brush.horizontalGradient(listOf(surfaceBorder, surfaceBorder)))
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // A 34 dp translucent cyan circle centres the 18 dp step icon. The null
                        // contentDescription makes screen readers skip the icon and rely on the
                        // title beside it.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(neonCyan.copy(alpha = 0.15f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = currentWizardStep.icon,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = neonCyan
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // The weight gives title and subtitle the remaining row width, which their
                        // single-line ellipsis needs in order to take effect.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = currentWizardStep.title,
                                style = MaterialTheme.typography.titleSmall.copy(
                                    color = textPrimary,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = 12.sp
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = currentWizardStep.subtitle,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = textSecondary,
                                    fontSize = 10.5.sp
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    Text(
                        text = "Physical Action Checklist:",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = warningAmber,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    Spacer(Modifier.height(6.dp))

                    // Numbers the current step's instructions from 1 in list order; an empty list
                    // would leave only the checklist heading.
                    currentWizardStep.instructions.forEachIndexed { index, text ->
                        Row(
                            modifier = Modifier.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The number is a separate Text in a top-aligned Row, so a long
                            // instruction wraps within its own column instead of under the number.
                            Text(
                                text = "${index + 1}. ",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = neonCyan,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                            Text(
                                text = text,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = textPrimary,
                                    lineHeight = 17.sp,
                                    fontSize = 12.sp
                                )
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // Action link button
                    Button(
                        onClick = {
                            if (currentStep == steps.size - 1) {
                                // Final wrap up save
                                viewModel.saveCurrentSession("Room Wizard Complete")
                                // Navigation follows the save request, and this branch records the
                                // label "Room Wizard Complete", which differs from the label used
                                // by the Finish button below.
                                onNavigate(AppNavScreen.DASHBOARD)
                            } else {
                                // Earlier steps only open their tool screen. Visiting a tool does
                                // not mark the step done; that happens through the checkbox or
                                // Next.
                                onNavigate(currentWizardStep.targetScreen)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("wizard_launch_step_tool"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = neonCyan,
                            contentColor = deepVoid
                        )
                    ) {
                        Text(
                            text = currentWizardStep.actionLabel,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp
                            )
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // Checkbox row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Writes only the current index, and isChecked is re-read from the map on
                        // recomposition. Moving between steps therefore shows each step's own
                        // flag.
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = {
                                checkedSteps[currentStep] = it
                            },
                            colors = CheckboxDefaults.colors(
                                checkedColor = radarGreen,
                                checkmarkColor = deepVoid
                            )
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "Mark step completed / verified clear",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = textSecondary,
                                fontSize = 11.5.sp
                            )
                        )
                    }
                }
            }
        }

        item {
            // Progress Row Navigation Controls
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The enabled flag and the onClick guard both keep the index from going below 0.
                // Going back does not change any completion flag.
                OutlinedButton(
                    onClick = {
                        if (currentStep > 0) currentStep -= 1
                    },
                    modifier = Modifier.weight(1f),
                    enabled = currentStep > 0,
                    border = ButtonDefaults.outlinedButtonBorder(enabled = currentStep > 0).copy(brush = Brush.horizontalGradient(listOf(surfaceBorder, surfaceBorder)))
                ) {
                    Text(
                        text = "◂ Previous Step",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp
                        )
                    )
                }

                // Before the last step, Next marks the step done and advances. For example,
                // pressing it at index 1 sets checkedSteps[1] = true, even if the user had
                // unchecked it, and moves to index 2. On the last step it saves under "Full Guided
                // Room Sweep" and returns to the dashboard.
                Button(
                    onClick = {
                        if (currentStep < steps.size - 1) {
                            // Written before the increment so the flag lands on the step being
                            // left, not on the next one.
                            checkedSteps[currentStep] = true
                            // The branch condition guarantees the new index is at most steps.size
                            // - 1, so steps[currentStep] stays valid.
                            currentStep += 1
                        } else {
                            // Finished
                            viewModel.saveCurrentSession("Full Guided Room Sweep")
                            onNavigate(AppNavScreen.DASHBOARD)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = cyberBlue,
                        contentColor = Color.White
                    )
                ) {
                    // Uses the same last-step test as onClick, so the label always matches what a
                    // press will do.
                    Text(
                        text = if (currentStep == steps.size - 1) "Finish & Save" else "Next Step ➔",
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp
                        )
                    )
                }

                // Only on the last step does the row hold three buttons. Share has no weight, so
                // it keeps its natural width while the two weighted buttons split the rest.
                if (currentStep == steps.size - 1) {
                    // Read here in composable scope because the onClick lambda below is not
                    // composable and cannot read a composition local.
                    val context = LocalContext.current
                    // The report text is fetched from exportThreatReportText at click time, so it
                    // reflects the report as of the press rather than as of the last
                    // recomposition.
                    OutlinedButton(
                        onClick = {
                            val text = viewModel.exportThreatReportText()
                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                // A text/plain ACTION_SEND wrapped in a chooser lets the user pick
                                // any app that accepts shared text, rather than a fixed target.
                                type = "text/plain"
                                // The subject extra is used by receivers that support a title,
                                // such as email apps; others may ignore it and use only the text
                                // extra.
                                putExtra(Intent.EXTRA_SUBJECT, "GhostSweep Room Clearance Report")
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            context.startActivity(Intent.createChooser(shareIntent, "Share Room Clearance Report"))
                        },
                        border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(brush = Brush.horizontalGradient(listOf(surfaceBorder, surfaceBorder)))
                    ) {
                        Text(
                            text = "Share",
                            maxLines = 1,
                            softWrap = false,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = 11.sp
                            )
                        )
                    }
                }
            }
        }

        // The last step's review: the cross-signal report that the view model keeps current.
        if (currentStep == steps.size - 1) {
            // This item exists only while the last step is shown, so the list holds three items on
            // every other step.
            item {
                // Joins a headline, one bullet per contributing factor and one arrow line per
                // recommended action, separated by newlines. For example, level label LOW, score
                // 12, factor "idle tag" and action "recheck vents" give "LOW (12/100)\n• idle
                // tag\n➔ recheck vents". Empty lists leave just the headline.
                Text(
                    text = (listOf("${threatReport.overallThreatLevel.label} (${threatReport.compositeThreatScore}/100)") +
                        threatReport.contributingFactors.map { "• $it" } + threatReport.recommendedActions.map { "➔ $it" })
                        .joinToString("\n"),
                    style = MaterialTheme.typography.bodySmall.copy(color = textPrimary, fontSize = 11.sp, lineHeight = 15.sp)
                )
            }
        }
    }
}
