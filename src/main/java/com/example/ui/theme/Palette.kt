package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// The same palette under the names that the screens import
val deepVoid = DeepVoid
val surfaceDark = SurfaceDark
val surfaceElevated = SurfaceElevated
val surfaceBorder = SurfaceBorder
val neonCyan = NeonCyan
val cyberBlue = CyberBlue
val radarGreen = RadarGreen
val warningAmber = WarningAmber
val threatRed = ThreatRed
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val DeepNavy = Color(0xFF0B1A33) // navy panel
val MediumNavy = Color(0xFF1A2C4E) // lighter navy panel
val CyberYellow = Color(0xFFFFEA00) // pending/caution
val hotMagenta = Color(0xFFFF2E88) // highlight accent
