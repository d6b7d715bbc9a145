package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.engine.UltrasonicEngine
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed
import com.example.ui.theme.warningAmber
import kotlin.math.roundToInt

@Composable
fun UltrasonicScreen(engine: UltrasonicEngine) {
    val isRecording by engine.isRecording.collectAsState()
    val bands by engine.spectrumBands.collectAsState()
    val reading by engine.currentReading.collectAsState()
    val micNote by engine.micCapabilityNote.collectAsState()

    // The sweep outlives the screen, so the dashboard keeps following it: nothing to release.
    DisposableEffect(engine) {
        OnDisposeResult()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            text = "ULTRASONIC / GSM SPECTRUM",
            style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        )

        Button(
            onClick = { if (isRecording) engine.stopSweep() else engine.startSweep() },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .testTag("ultrasonic_sweep_button"),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isRecording) threatRed.copy(alpha = 0.22f) else neonCyan,
                contentColor = if (isRecording) threatRed else deepVoid
            )
        ) {
            Icon(if (isRecording) Icons.Default.Stop else Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text(if (isRecording) "STOP AUDIO SWEEP" else "START AUDIO SWEEP", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }

        // 32 bars from 0 Hz to 22.05 kHz; the last six (from about 17.9 kHz) cover the beacon band
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = surfaceDark)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .padding(10.dp)
                    .testTag("ultrasonic_spectrum"),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                bands.forEachIndexed { index, level ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(level.coerceIn(0.02f, 1f))
                            .background(if (index >= 26) warningAmber else neonCyan)
                    )
                }
            }
        }

        // Reading card: peak, level, beacon and GSM flags, confidence
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = surfaceDark)
        ) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = if (reading.isUltrasonicBeacon) "BEACON ${reading.peakFrequencyHz.toInt()} Hz" else "NO ULTRASONIC BEACON",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (reading.isUltrasonicBeacon) warningAmber else neonCyan,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                )
                Text(
                    text = "LEVEL ${reading.peakAmplitudeDb} dB",
                    style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
                )
                Text(
                    text = if (reading.isGsmBurstDetected) "GSM 217 Hz BURST DETECTED" else "NO GSM BURST",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = if (reading.isGsmBurstDetected) threatRed else textSecondary,
                        fontFamily = FontFamily.Monospace
                    )
                )
                Text(
                    text = "CONFIDENCE ${(reading.confidence * 100).roundToInt()}%",
                    style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
                )
            }
        }

        Text(
            text = micNote,
            style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp)
        )
    }
}
