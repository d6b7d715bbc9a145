/*
 * Draws the app's top bar and bottom navigation bar in Jetpack Compose. Neither composable holds
 * state of its own. Every colour, title and selection comes from parameters, and every tap goes
 * back through a callback, so the caller owns the current screen, the guard and license flags, and
 * what each action does. The top bar shows a threat-level dot, a fixed wordmark, the current
 * screen's title and three action buttons. The bottom bar lists five fixed destinations and
 * highlights the one equal to the passed current screen.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CompassCalibration
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.ThreatLevel
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.warningAmber
import com.example.viewmodel.AppNavScreen

/**
 * High-end tactical status bar panel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TacticalTopBar(
    currentScreen: AppNavScreen,
    overallThreatLevel: ThreatLevel,
    isGuardRunning: Boolean,
    isLicensed: Boolean = false,
    onToggleForegroundService: () -> Unit,
    onOpenWizard: () -> Unit,
    onOpenIntel: () -> Unit,
    onOpenLicense: () -> Unit = {}
) {
    // The title slot builds the status row, and the actions slot places three buttons in the order
    // license, guard, then intel; the colour override gives the bar the surfaceDark background
    // instead of the theme default.
    TopAppBar(
        title = {
            Row(
                modifier = Modifier.padding(end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Threat level status LED
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(color = Color(overallThreatLevel.severityColorHex), shape = CircleShape)
                )
                // An 8 dp gap keeps the threat dot apart from the text column.
                Spacer(modifier = Modifier.width(8.dp))
                // Stacks the wordmark row above the smaller screen-title line.
                Column {
                    // The wordmark and its " //" suffix are separate Text nodes, so the suffix can
                    // be neonCyan while the wordmark stays textPrimary; the row centres them on
                    // each other vertically.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Limited to one line, so a narrow bar never wraps the wordmark onto a
                        // second row.
                        Text(
                            text = "GHOST SWEEP",
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = textPrimary,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 1.2.sp
                            )
                        )
                        Text(
                            text = " //",
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = neonCyan,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                    // The screen title is uppercased before display, so a title of "Wi-Fi Scan"
                    // shows as "WI-FI SCAN", and it is cut with an ellipsis when it is wider than
                    // the space the action buttons leave.
                    Text(
                        text = currentScreen.title.uppercase(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = neonCyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 0.8.sp
                        )
                    )
                }
            }
        },
        actions = {
            // License status
            IconButton(
                onClick = onOpenLicense,
                modifier = Modifier.testTag("open_license_button")
            ) {
                // The tint is the only license indicator: neonCyan when isLicensed is true,
                // warningAmber otherwise. Because isLicensed defaults to false and onOpenLicense
                // defaults to an empty lambda, a caller that passes neither gets an amber key that
                // does nothing when tapped.
                Icon(
                    imageVector = Icons.Default.Key,
                    contentDescription = "License & System Security",
                    tint = if (isLicensed) neonCyan else warningAmber
                )
            }
            
            // Toggle Background Guard Service
            IconButton(
                onClick = onToggleForegroundService,
                modifier = Modifier.testTag("toggle_guard_button")
            ) {
                // The button only invokes the callback and never flips isGuardRunning itself, so
                // the tint changes from textSecondary to neonCyan only when the caller recomposes
                // with a new value.
                Icon(
                    imageVector = Icons.Default.Security,
                    contentDescription = "Toggle Background Guard",
                    tint = if (isGuardRunning) neonCyan else textSecondary
                )
            }
            
            IconButton(
                onClick = onOpenIntel,
                modifier = Modifier.testTag("open_intel_button")
            ) {
                // The tint is fixed at textSecondary, because this button reflects no state.
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = "Info / Intelligence Sources",
                    tint = textSecondary
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = surfaceDark,
            titleContentColor = textPrimary
        )
    )
}

/**
 * Navigation dock.
 */
@Composable
fun TacticalBottomBar(
    currentScreen: AppNavScreen,
    onSelectScreen: (AppNavScreen) -> Unit
) {
    // The list order sets the left-to-right order of the dock, and each Triple holds a
    // destination, its icon and a short label. The list is rebuilt on each recomposition. The
    // Security icon here is the same one the top bar uses for its guard toggle.
    val items = listOf(
        Triple(AppNavScreen.DASHBOARD, Icons.Default.Security, "HUD"),
        Triple(AppNavScreen.BLE_RADAR, Icons.Default.Radar, "Radar"),
        Triple(AppNavScreen.WIFI_CAMERA, Icons.Default.Wifi, "Wi-Fi"),
        Triple(AppNavScreen.OPTICAL_LENS, Icons.Default.CameraAlt, "Optical"),
        Triple(AppNavScreen.MAGNETOMETER, Icons.Default.CompassCalibration, "EMF")
    )

    // The navigationBars insets pad the dock clear of the system navigation bar, and the test tag
    // lets UI tests find the whole dock.
    NavigationBar(
        modifier = Modifier.testTag("tactical_bottom_navigation"),
        containerColor = deepVoid,
        contentColor = textSecondary,
        tonalElevation = 8.dp,
        windowInsets = WindowInsets.navigationBars
    ) {
        // Destructures each Triple into its screen, icon and label. A current screen that matches
        // none of the five leaves every item unselected.
        items.forEach { (itemScreen, icon, labelText) ->
            val isActive = currentScreen == itemScreen
            // Tapping the already-active item still calls onSelectScreen with that screen, so the
            // caller receives repeated selections. The icon's content description is the full
            // screen title while the visible label is the short text. The selected icon is drawn
            // in deepVoid so it stands out against the neonCyan indicator behind it.
            NavigationBarItem(
                selected = isActive,
                onClick = { onSelectScreen(itemScreen) },
                icon = {
                    Icon(
                        imageVector = icon,
                        contentDescription = itemScreen.title,
                        modifier = Modifier.size(20.dp)
                    )
                },
                label = {
                    Text(
                        text = labelText,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                            fontFamily = FontFamily.Monospace
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = deepVoid,
                    selectedTextColor = neonCyan,
                    indicatorColor = neonCyan,
                    unselectedIconColor = textSecondary,
                    unselectedTextColor = textSecondary
                )
            )
        }
    }
}
