/*
 * Builds one fixed dark Material 3 color scheme from the palette colors and supplies it, with the
 * shared typography, to MaterialTheme. Anything composed inside the theme function then resolves
 * colors through MaterialTheme.colorScheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep darkColorScheme defaults, and each on-color is drawn over its paired
 * role: for example, DeepVoid over a NeonCyan primary fill.
 */
private val TacticalColorScheme = darkColorScheme(
    primary = NeonCyan,
    onPrimary = DeepVoid,
    primaryContainer = SurfaceElevated,
    onPrimaryContainer = NeonCyan,
    secondary = CyberBlue,
    onSecondary = Color.White,
    secondaryContainer = SurfaceBorder,
    onSecondaryContainer = Color.White,
    tertiary = WarningAmber,
    onTertiary = DeepVoid,
    background = DeepVoid,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextSecondary,
    error = ThreatRed,
    onError = Color.White,
    outline = SurfaceBorder
)

/**
 * Every call passes the same TacticalColorScheme and typography.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // SpyTrack is strictly tactical dark.
    MaterialTheme(
        colorScheme = TacticalColorScheme,
        typography = typography,
        content = content
    )
}
