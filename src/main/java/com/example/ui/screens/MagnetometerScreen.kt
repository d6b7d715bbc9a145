/*
 * Shows a live magnetometer readout in Compose. The screen subscribes to the engine's state flows
 * for the current reading, the waveform history, the directional trend and the audio-alert flag,
 * and it recomposes whenever any of them emits. The engine is started when the screen enters
 * composition and is passed to MagnetometerDisposableEffect when it leaves. User actions go the
 * other way: the calibrate button and the alert switch call straight into the engine, and its
 * updated flows then redraw the card, the waveform and the switch.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompassCalibration
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.engine.MagnetometerEngine
import com.example.ui.theme.cyberBlue
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed
import com.example.ui.theme.warningAmber

/**
 * Renders only from the engine's flows and keeps no state of its own apart from the scroll
 * position, so everything drawn is recomputed on each emission.
 */
@Composable
fun MagnetometerScreen(engine: MagnetometerEngine) {
    // collectAsState subscribes while the screen is in composition, so each new reading recomposes
    // the reading card and the waveform.
    val reading by engine.currentReading.collectAsState()
    val waveform by engine.waveformHistory.collectAsState()
    val trend by engine.directionalTrend.collectAsState()
    val soundAlertsEnabled by engine.soundAlertsEnabled.collectAsState()
    // One colour carries the anomaly state to the card border, status line, magnitude, delta and
    // waveform stroke, so they all flip together when isAnomaly changes.
    val tint = if (reading.isAnomaly) threatRed else neonCyan

    // The sensor runs while the screen is shown; MagnetometerDisposableEffect stops it on leaving.
    DisposableEffect(engine) {
        // The effect is keyed on engine, so passing a different instance disposes the old effect
        // and starts the new engine. Ordinary recompositions leave the sensor running.
        engine.start()
        // The last expression of a DisposableEffect block must be its DisposableEffectResult, so
        // this call has to stay last, after start().
        MagnetometerDisposableEffect(engine)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CompassCalibration, contentDescription = null, tint = neonCyan, modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "EMF MAGNETOMETER",
                style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            )
        }

        // Checked directly on every composition rather than through a flow. The rest of the screen
        // still renders below this notice.
        if (!engine.isSensorAvailable()) {
            Text(
                text = "No magnetometer sensor on this device: EMF readings are unavailable.",
                style = MaterialTheme.typography.bodySmall.copy(color = warningAmber, fontSize = 12.sp)
            )
        }

        // Reading card: magnitude, axes, baseline, delta and the directional trend
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = surfaceDark),
            border = CardDefaults.outlinedCardBorder().copy(brush = Brush.horizontalGradient(listOf(tint, surfaceBorder)))
        ) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = if (reading.isAnomaly) "ANOMALY DETECTED" else "FIELD NORMAL",
                    style = MaterialTheme.typography.labelMedium.copy(color = tint, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                )
                Text(
                    text = "${reading.magnitude} μT",
                    style = MaterialTheme.typography.headlineMedium.copy(color = tint, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                )
                Text(
                    text = "X ${reading.x}   Y ${reading.y}   Z ${reading.z}",
                    style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
                )
                Text(
                    text = "BASELINE ${reading.baselineMagnitude} μT",
                    style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
                )
                Text(
                    text = "Δ ${reading.delta} μT",
                    style = MaterialTheme.typography.bodyMedium.copy(color = tint, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                )
                // The trend string is shown as it is, and its colour comes from the substring
                // matches below.
                Text(
                    text = trend,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = when {
                            // Checked before Colder, so a string containing both words is shown in
                            // amber. Anything else, including an empty trend, falls back to the
                            // secondary colour.
                            trend.contains("Warmer") -> warningAmber
                            trend.contains("Colder") -> cyberBlue
                            else -> textSecondary
                        },
                        fontFamily = FontFamily.Monospace
                    )
                )
            }
        }

        // Waveform of the last field strengths, scaled to their own range
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = surfaceDark)
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .padding(10.dp)
                    .testTag("magnetometer_waveform")
            ) {
                // Needs at least two points: one point draws no line and gives a zero divisor for
                // stepX, and an empty list would make min() throw.
                if (waveform.size > 1) {
                    val low = waveform.min()
                    // The floor of 1 keeps a flat trace from dividing by zero, so readings all at
                    // 48.0 give a span of 1 and every point lands on the bottom edge. With
                    // readings 40, 45 and 50 the span is 10, so 45 plots at half height.
                    val span = (waveform.max() - low).coerceAtLeast(1f)
                    // Dividing by size - 1 puts the first point at x 0 and the last point exactly
                    // on the right edge.
                    val stepX = size.width / (waveform.size - 1)
                    val path = Path()
                    waveform.forEachIndexed { i, value ->
                        val y = size.height - (value - low) / span * size.height
                        // Canvas y grows downward, so the lowest value maps to size.height and the
                        // highest to 0.
                        if (i == 0) path.moveTo(0f, y) else path.lineTo(i * stepX, y)
                    }
                    drawPath(path, color = tint, style = Stroke(width = 2.dp.toPx()))
                }
            }
        }

        // The button only makes the request; the new baseline shows up through currentReading.
        Button(
            onClick = { engine.calibrateBaseline() },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .testTag("calibrate_baseline_button"),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = deepVoid)
        ) {
            Text("CALIBRATE BASELINE", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "AUDIO PROXIMITY ALERTS",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium.copy(color = textPrimary, fontFamily = FontFamily.Monospace)
            )
            // checked comes from the engine's flow, so the switch moves only once
            // toggleAudioAlerts changes that flow.
            Switch(
                checked = soundAlertsEnabled,
                onCheckedChange = { engine.toggleAudioAlerts(it) },
                modifier = Modifier.testTag("audio_alerts_switch"),
                colors = SwitchDefaults.colors(checkedTrackColor = neonCyan, checkedThumbColor = deepVoid)
            )
        }
    }
}
