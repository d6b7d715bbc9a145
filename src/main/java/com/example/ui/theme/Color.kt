package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB; a leading FF makes these fully opaque.
 */
val DeepVoid = Color(0xFF090D12) // background/main container
val SurfaceDark = Color(0xFF0F1520) // card background
val SurfaceElevated = Color(0xFF17202F) // elevated panels
val SurfaceBorder = Color(0xFF223046) // stroke colors
val NeonCyan = Color(0xFF00E5FF) // primary accent
val NeonCyanDim = Color(0xFF00838F) // dimmed cyan
val CyberBlue = Color(0xFF2979FF) // secondary
val RadarGreen = Color(0xFF00E676) // safe/healthy
val WarningAmber = Color(0xFFFFB300) // alerts
val ThreatRed = Color(0xFFFF3D00) // critical
val StealthPurple = Color(0xFFB388FF) // stealth mode accent
val TextPrimary = Color(0xFFF0F4F8) // high contrast white/gray
val TextSecondary = Color(0xFF90A4AE) // secondary readout text
val TextTertiary = Color(0xFF546E7A) // subtle text
/**
 * Alpha byte 0x1A is 26 of 255, about 10%, so the grid tints with NeonCyan without hiding what
 * lies beneath.
 */
val GridOverlay = Color(0x1A00E5FF) // 10% cyan grid
