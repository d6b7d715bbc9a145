package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.DeepVoid
import com.example.ui.theme.NeonCyan
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.WarningAmber

/**
 * ═══════════════════════════════════════════════════════════════════════════════
 * § INTEL LIMITS & METHODS SCREEN
 * ═══════════════════════════════════════════════════════════════════════════════
 * Transparent breakdown of the sensor metrics, where they are typically hidden,
 * and what this app can/cannot detect physically.
 */
@Composable
fun IntelLimitsScreen() {
    // Horizontal padding sits on the list itself, while vertical padding is content padding, so
    // the first and last cards clear the edges but scroll with the content. The three item blocks
    // are fixed, and spacedBy puts 14dp between cards.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(DeepVoid)
            .padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // ── 1. Intelligence Methods ─────────────────────────────────────────────
        item {
            // Cyan marks the capability card, and both limit cards below use amber. These lines
            // are display text only, and nothing on this screen measures or reads them.
            TerminalCard(title = "INTEL METHODS SIGNAL SCAN RANGES", dotColor = NeonCyan) {
                // Full width lets each body line wrap at the card width instead of widening the
                // card.
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TerminalBodyLine(
                        "Ultra-Wideband / Thread (802.15.4): 802.15.4 tag pulse tracking analysis, tracking hidden tag frames up to 90 meters.",
                        NeonCyan
                    )
                    TerminalBodyLine(
                        "Wi-Fi (802.11ac/ax) Scan: Deep packet sniffing on 2.4GHz, 5.0GHz, and 6.0GHz bands. Custom wireless warvector flood alerts.",
                        NeonCyan
                    )
                    TerminalBodyLine(
                        "Bluetooth Low Energy (BLE 5.0): Tracking node identities using advertisement packets and extended broadcast channels.",
                        NeonCyan
                    )
                    TerminalBodyLine(
                        "Optical Temporal Analysis: Faint sub-second flash checks, high-accuracy sub-millisecond screen detection, AI target EAN checks.",
                        NeonCyan
                    )
                    TerminalBodyLine(
                        "Geophonics & Tuning: Seismic vibrations bandpass high-pass scan up to 50Hz, custom FFT frequency decomposition.",
                        NeonCyan
                    )
                }
            }
        }

        // ── 2. Limits of this App ───────────────────────────────────────────────
        item {
            TerminalCard(title = "SYSTEM ARCHITECTURE & STRUCTURAL LIMITS", dotColor = WarningAmber) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each bullet is a heading plus an explanation, and the order here is the
                    // order shown.
                    LimitBullet(
                        "Inside Walls/Floors:",
                        "No conventional static radio or acoustic method can physically 'see' through thick, solid structural concrete walls, reinforcing steel cabinetry, or solid steel safes without external analytical telemetry feeds."
                    )
                    LimitBullet(
                        "EMP Static Discharge:",
                        "A separate physical EMP hardware burst sensor cannot detect pure magnetometer spikes passively. A sudden, secondary appearance of high optical noise, axis spiking, or node flood is physically expected and telemetry is marked with EMPHasis."
                    )
                    LimitBullet(
                        "Freezing Electronics:",
                        "By freezing the sensor monitoring frame-rate, the 1.2ms timing edge jitter floors detect sub-millisecond screen layout updates (like liquid crystal evaporation). Any CPU delay, app pause, or permission block triggers an error."
                    )
                    LimitBullet(
                        "Gravimetric Detection:",
                        "Gravitational changes are calculated by tracking total acceleration deviation from Earth's mean baseline (9.80665 m/s²). This precision is extremely constrained by device thermal noise."
                    )
                }
            }
        }

        // ── 3. Physical Search Locations ────────────────────────────────────────
        item {
            TerminalCard(title = "LOCATION & TOOL DETECTION ONLY PROTOCOL", dotColor = WarningAmber) {
                // The gap is 10dp rather than the 8dp above, since each entry stacks three lines.
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The detail text names an engine method as a plain string, so renaming that
                    // method will not change what is shown here.
                    SearchLocationItem(
                        name = "⌗ Micro-Cameras & Laser Cannons",
                        detail = "A camera lens reflects highly concentrated light back, acting as a perfect diffraction grating. The optical_phase_engine.analyzeFrameForReflection() completely collapses to a single zero-order white reflection point when zoomed in / aimed directly at the device.",
                        tool = "Rear/Front Camera & Strobe Ring Flashlights"
                    )
                    SearchLocationItem(
                        name = "⌗ Body Implantation & Personal Tracking",
                        detail = "Implanted metallic tubes or coils affect the local magnetic field inside tissues. When approached by a running device, local signal tracking spikes above predefined device baseline.",
                        tool = "Magnetometer Axis Sweep Sweep Mode"
                    )
                    SearchLocationItem(
                        name = "⌗ Piezoelectric Vibration & Tracking Voices",
                        detail = "Miniature speakers/vibration-transducers hidden inside walls vibrate with acoustic waves. Touching the screen to a wall registers ultra-low bandpass signals resolved on the high-resolution FFT spectrogram.",
                        tool = "Acoustics Engine Sub-Sonic Bandpass scan"
                    )
                }
            }
        }
    }
}

/**
 * The heading line gets a ✕ prefix in bold amber monospace. The explanation below is smaller, 11sp
 * on 15sp lines, in the secondary text colour.
 */
@Composable
private fun LimitBullet(category: String, details: String) {
    // Vertical padding stacks with the parent's spacing: 4dp + 8dp + 4dp gives 16dp between
    // neighbouring bullets.
    Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "✕ $category",
            style = MaterialTheme.typography.bodySmall.copy(
                color = WarningAmber,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        )
        Text(
            text = details,
            style = MaterialTheme.typography.bodySmall.copy(
                color = TextSecondary,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        )
    }
}

/**
 * Three stacked lines: the name in bold cyan, the detail in primary text, and the tool prefixed
 * with "Detection Tool:".
 */
@Composable
private fun SearchLocationItem(name: String, detail: String, tool: String) {
    // With 6dp padding on each side plus the parent's 10dp spacing, neighbouring entries sit 22dp
    // apart.
    Column(modifier = Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = name,
            style = MaterialTheme.typography.bodySmall.copy(
                color = NeonCyan,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        )
        Text(
            text = detail,
            style = MaterialTheme.typography.bodySmall.copy(
                color = TextPrimary,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        )
        // A small 2dp gap keeps the tool label visually tied to its detail text.
        Spacer(Modifier.height(2.dp))
        // At 10sp this is the smallest text on the screen, set apart from the detail by amber
        // monospace.
        Text(
            text = "Detection Tool: $tool",
            style = MaterialTheme.typography.labelSmall.copy(
                color = WarningAmber,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
        )
    }
}
