/*
 * Draws a square, circular radar scope with four range rings, a north tick, one colored dot per
 * device, an optional heading needle, an optional rotating sweep line, and the display mode's
 * label at the bottom. The device list and heading arrive as parameters, and the only internal
 * state is the sweep animation. The north tick and the dots are drawn inside one rotation, so they
 * turn together. The needle and sweep are drawn afterwards, outside that rotation, so they keep
 * the screen's frame.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.engine.RadarDisplayMode
import com.example.model.BleDeviceDiscovery
import com.example.model.DeviceType
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.radarGreen
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.threatRed
import com.example.ui.theme.warningAmber
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// Range of the outer ring; devices farther away sit on the rim.
private const val RADAR_RANGE_METERS = 10f

/**
 * Circular radar: each BLE device is a blip at its estimated distance, on a bearing fixed by its
 * MAC address (BLE gives no direction). HEADING_UP turns the scope against the heading so the top
 * is where the phone points; NORTH_UP keeps north at the top and draws a heading needle.
 */
@Composable
fun TacticalRadarScope(
    modifier: Modifier = Modifier,
    devices: List<BleDeviceDiscovery>,
    sweepActive: Boolean,
    deviceHeadingDeg: Float,
    radarDisplayMode: RadarDisplayMode,
    onRadarTap: (() -> Unit)?
) {
    // The transition exists only while sweepActive is true, because it is created inside this
    // branch. When it runs, the angle climbs linearly from 0 to 360 every 3000 ms and restarts at
    // 0. When the sweep is inactive the angle is 0, but no sweep line is drawn then.
    val sweepAngle = if (sweepActive) {
        val transition = rememberInfiniteTransition(label = "radarSweep")
        val angle by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Restart),
            label = "sweepAngle"
        )
        angle
    } else 0f
    // In HEADING_UP the scope turns by the negated heading. For example, a heading of 90° rotates
    // the scope by -90°, which brings the east side to the top. In NORTH_UP the rotation stays 0.
    val scopeRotation = if (radarDisplayMode == RadarDisplayMode.HEADING_UP) -deviceHeadingDeg else 0f

    Box(
        modifier = modifier
            .aspectRatio(1f)
            .background(deepVoid, CircleShape)
            .clickable(enabled = onRadarTap != null) { onRadarTap?.invoke() }
            .testTag("tactical_radar_scope")
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The radius is half of the shorter side, and aspectRatio(1f) makes both sides equal.
            val radius = size.minDimension / 2f
            // The rings sit at 1/4, 2/4, 3/4 and the full radius, which is 2.5 m apart over the 10
            // m range. They are drawn outside the rotation because circles look the same at any
            // angle.
            for (ring in 1..4) {
                drawCircle(surfaceBorder, radius * ring / 4f, center, style = Stroke(1.dp.toPx()))
            }
            rotate(scopeRotation, center) {
                // North tick at the top of the scope's own frame
                drawLine(warningAmber, Offset(center.x, 0f), Offset(center.x, radius * 0.12f), 2.dp.toPx())
                // The distance is clamped to between 5% and 100% of the range, then scaled to 0.92
                // of the radius. For example, 5 m gives 0.5 × 0.92 = 0.46 radius, 0 m gives 0.046
                // radius, and 25 m sits at 0.92 radius, inside the rim.
                devices.forEach { device ->
                    val range = (device.distanceMeters / RADAR_RANGE_METERS).coerceIn(0.05f, 1f) * radius * 0.92f
                    // The same address string always gives the same hash, so a device keeps its
                    // bearing across recompositions and scans.
                    val bearing = Math.toRadians((abs(device.macAddress.hashCode()) % 360).toDouble())
                    // The following score takes priority: a score of 50 or more is red whatever
                    // the type. Below that, any recognised type is amber, and only UNKNOWN_BLE is
                    // green.
                    val color = when {
                        device.followingScore >= 50 -> threatRed
                        device.deviceType != DeviceType.UNKNOWN_BLE -> warningAmber
                        else -> radarGreen
                    }
                    // Using sin for x and minus cos for y puts 0° at the top and runs clockwise,
                    // because canvas y grows downward.
                    drawCircle(
                        color,
                        4.dp.toPx(),
                        Offset(center.x + range * sin(bearing).toFloat(), center.y - range * cos(bearing).toFloat())
                    )
                }
            }
            // The scope is not rotated in NORTH_UP, so turning this needle by the plain heading
            // points it where the phone faces. It is 0.8 radius long.
            if (radarDisplayMode == RadarDisplayMode.NORTH_UP) {
                rotate(deviceHeadingDeg, center) {
                    drawLine(neonCyan, center, Offset(center.x, center.y - radius * 0.8f), 2.dp.toPx())
                }
            }
            if (sweepActive) {
                // The sweep is drawn last, so it passes over the dots and the needle.
                rotate(sweepAngle, center) {
                    drawLine(neonCyan.copy(alpha = 0.8f), center, Offset(center.x, center.y - radius), 2.dp.toPx())
                }
            }
        }
        // The label is a later child of the Box, so it is drawn above the canvas at the bottom
        // edge.
        Text(
            text = radarDisplayMode.label,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp),
            style = MaterialTheme.typography.labelSmall.copy(
                color = neonCyan,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        )
    }
}
