/*
 * Shows the saved history as one scrolling list with two sections, sweep sessions first and saved
 * threat signals second, each fed by a view model flow. Each section has a header row with a count
 * and an action button. Below the header comes either a fixed empty-state item or one keyed row
 * per entry, built by HistorySessionContent and HistorySignalContent. A single remembered date
 * formatter is passed down to SessionItemCard and SignalItemCard, which turn stored epoch
 * timestamps into text. Export reads the report from the view model at tap time and hands it to
 * the platform share sheet. After clearing, the list changes only when savedSignals emits again.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DetectedSignalEntity
import com.example.data.ScanSessionEntity
import com.example.model.ThreatLevel
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.surfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.warningAmber
import com.example.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The capture-free composable lambdas of this file are the given object
// ComposableSingletons$HistoryScreenKt (ComposableSingletonsHistoryScreen.kt); every lambda
// written here captures a value, so the Compose compiler makes no class of that name for this file.

/**
 * Saved sweep sessions and saved threat signals from the local Room database, with export of the
 * current report and clearing of the saved signals.
 */
@Composable
fun HistoryScreen(viewModel: MainViewModel) {
    // Both lists come from view model flows collected as state, so a change to either one
    // recomposes the whole list, header counts included.
    val scanHistory by viewModel.scanHistory.collectAsState()
    val savedSignals by viewModel.savedSignals.collectAsState()
    val context = LocalContext.current
    // Created once per composition and shared by every row instead of one per card, so its pattern
    // and locale stay fixed until the screen leaves composition.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "SWEEP SESSIONS (${scanHistory.size})",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = neonCyan,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    ),
                    modifier = Modifier.weight(1f)
                )
                // The report text is built by exportThreatReportText when the button is tapped,
                // not during composition, and is sent as plain text with a subject through the
                // system chooser so the user picks the target app.
                OutlinedButton(
                    onClick = {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "GhostSweep Threat Assessment")
                            putExtra(Intent.EXTRA_TEXT, viewModel.exportThreatReportText())
                        }
                        context.startActivity(Intent.createChooser(shareIntent, "Share Threat Assessment Report"))
                    },
                    contentPadding = PaddingValues(horizontal = 10.dp),
                    modifier = Modifier.height(30.dp),
                    content = `ComposableSingletons$HistoryScreenKt`.exportButtonContent
                )
            }
        }
        // An empty list gets one fixed placeholder item instead of zero rows, so the section never
        // looks blank under its header.
        if (scanHistory.isEmpty()) {
            item(content = `ComposableSingletons$HistoryScreenKt`.emptySessionsItem)
        } else {
            // The "session_" prefix keeps these keys apart from the "signal_" keys below: both
            // sections share one LazyColumn, which needs unique keys, so a session and a signal
            // with the same id value must not clash.
            items(
                count = scanHistory.size,
                key = HistorySessionItemKey({ "session_" + (it as ScanSessionEntity).id }, scanHistory),
                contentType = HistorySessionContentType(HistorySessionNullContentType, scanHistory),
                itemContent = HistorySessionContent(scanHistory, dateFormat, viewModel) as @Composable LazyItemScope.(Int) -> Unit
            )
        }

        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "SAVED THREAT SIGNALS (${savedSignals.size})",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = warningAmber,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    ),
                    modifier = Modifier.weight(1f)
                )
                // Clears only the saved signals, not the sessions, and runs at once with no
                // confirmation step.
                OutlinedButton(
                    onClick = { viewModel.clearSavedSignals() },
                    contentPadding = PaddingValues(horizontal = 10.dp),
                    modifier = Modifier.height(30.dp),
                    content = `ComposableSingletons$HistoryScreenKt`.clearButtonContent
                )
            }
        }
        if (savedSignals.isEmpty()) {
            item(content = `ComposableSingletons$HistoryScreenKt`.emptySignalsItem)
        } else {
            // Only the list and the formatter are passed here, not the view model, since
            // SignalItemCard takes no delete callback.
            items(
                count = savedSignals.size,
                key = HistorySignalItemKey({ "signal_" + (it as DetectedSignalEntity).id }, savedSignals),
                contentType = HistorySignalContentType(HistorySignalNullContentType, savedSignals),
                itemContent = HistorySignalContent(savedSignals, dateFormat) as @Composable LazyItemScope.(Int) -> Unit
            )
        }
    }
}

/**
 * One saved sweep session: name, date, threat level and score, counts, and its notes.
 */
@Composable
fun SessionItemCard(session: ScanSessionEntity, dateFormat: SimpleDateFormat, onDelete: () -> Unit) {
    // Matches the stored level string against enum names; a name not found in ThreatLevel gives
    // null, which falls back to textSecondary here and to the raw stored string in the score line.
    val level = ThreatLevel.entries.firstOrNull { it.name == session.threatLevel }
    val levelColor = level?.let { Color(it.severityColorHex) } ?: textSecondary
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surfaceDark),
        border = CardDefaults.outlinedCardBorder().copy(brush = Brush.horizontalGradient(listOf(levelColor, surfaceBorder)))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = session.sessionName,
                        style = MaterialTheme.typography.titleSmall.copy(
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp
                        )
                    )
                    // timestamp is read as epoch milliseconds by Date(long).
                    Text(
                        text = dateFormat.format(Date(session.timestamp)),
                        style = MaterialTheme.typography.labelSmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
                    )
                }
                // What deletion does is up to the caller; the card only forwards the tap.
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.size(32.dp),
                    content = `ComposableSingletons$HistoryScreenKt`.deleteButtonIcon
                )
            }
            Spacer(Modifier.height(6.dp))
            // Example: a level whose label is "High" with a score of 72 reads "High · Score
            // 72/100".
            Text(
                text = "${level?.label ?: session.threatLevel} · Score ${session.compositeThreatScore}/100",
                style = MaterialTheme.typography.labelMedium.copy(color = levelColor, fontWeight = FontWeight.Bold)
            )
            // The ultrasonic flag is shown as YES or NO, and the magnetic delta is printed as
            // stored with a μT unit.
            Text(
                text = "Trackers: ${session.trackersDetected} · Cameras: ${session.camerasDetected} · " +
                    "Mag Δ: ${session.magneticAnomalyMaxDelta} μT · Ultrasonic: ${if (session.ultrasonicDetected) "YES" else "NO"}",
                style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp)
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = session.summaryNotes,
                style = MaterialTheme.typography.bodySmall.copy(color = textPrimary, fontSize = 11.sp)
            )
        }
    }
}

/**
 * One saved threat signal: name, type, identifier, score and reading, details and date.
 */
@Composable
fun SignalItemCard(signal: DetectedSignalEntity, dateFormat: SimpleDateFormat) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surfaceElevated),
        border = CardDefaults.outlinedCardBorder().copy(brush = Brush.horizontalGradient(listOf(surfaceBorder, surfaceBorder)))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "[${signal.signalType}] ${signal.displayName}",
                    style = MaterialTheme.typography.titleSmall.copy(
                        color = textPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    ),
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "Threat ${signal.threatScore}",
                    style = MaterialTheme.typography.labelSmall.copy(color = warningAmber, fontFamily = FontFamily.Monospace)
                )
            }
            Text(
                text = "${signal.deviceType} · ${signal.identifier} · ${signal.vendor} · ${signal.rssiOrValue}",
                style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp)
            )
            Text(
                text = signal.details,
                style = MaterialTheme.typography.bodySmall.copy(color = textPrimary, fontSize = 11.sp)
            )
            // Uses the same shared formatter as the session cards, followed by the stored location
            // tag.
            Text(
                text = "${dateFormat.format(Date(signal.timestamp))} · ${signal.locationTag}",
                style = MaterialTheme.typography.labelSmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
            )
        }
    }
}

/**
 * Stands in for an empty list.
 */
@Composable
fun EmptyHistoryCard(text: String) {
    // Fills the full width like the real cards, so the placeholder lines up with them.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surfaceDark)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(14.dp),
            style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp)
        )
    }
}
