/*
 * Renders a static, scrollable information page made of three cards: what phone sensors cannot
 * detect, common hiding spots for covert cameras with a suggested check for each, and a statement
 * about on-device processing. All text is hardcoded, and the screen takes no parameters and holds
 * no state, so every recomposition draws the same content. The two private helpers at the end
 * format the repeated entries. LimitBullet takes title/detail pairs for the first card, and
 * SearchLocationItem takes title/detail/tool triples for the second. On-screen order follows the
 * order of the item blocks and of the helper calls inside them.
 */
package com.example.ui.screens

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeonCyan
import com.example.ui.theme.RadarGreen
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.SurfaceDark
import com.example.ui.theme.SurfaceElevated
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.ThreatRed
import com.example.ui.theme.WarningAmber

/**
 * IntelLimitsScreen is an educational screen detailing the hardware
 * limitations of phone sensors, the most common covert camera hiding
 * locations, and the app's offline privacy guarantees.
 */
@Composable
fun IntelLimitsScreen() {
    // Each item block becomes one card, and spacedBy puts 16dp between cards. The 32dp bottom
    // content padding leaves room under the last card when the list is scrolled to its end, so it
    // does not sit against the bottom edge.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        contentPadding = PaddingValues(bottom = 32.dp)
    ) {
        // Limits Disclosure Card
        item {
            // The red container is drawn at 12% alpha, so the text stays readable over it. The
            // border keeps the default outlined width and swaps only its brush for a red-to-amber
            // gradient that runs across the card's width.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = ThreatRed.copy(alpha = 0.12f)),
                border = CardDefaults.outlinedCardBorder().copy(
                    brush = Brush.horizontalGradient(listOf(ThreatRed, WarningAmber))
                )
            ) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The null content description marks the icon as decorative, and
                        // accessibility services read the heading text beside it instead.
                        Icon(Icons.Default.Block, null, Modifier.size(20.dp), tint = ThreatRed)
                        Spacer(Modifier.width(8.dp))
                        // The heading is forced to one line and shrunk to 11.5sp so it fits on a
                        // narrow card. On an even narrower screen the default overflow clips the
                        // end of the text instead of wrapping it.
                        Text(
                            "HARD LIMITS: WHAT PHONES CANNOT DETECT",
                            maxLines = 1,
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = ThreatRed,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Honesty builds real security. Consumer smartphones rely on standard commercial antennas and sensors. No app can detect the following threats:",
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = TextPrimary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                    )
                    Spacer(Modifier.height(10.dp))
                    // Each bullet adds 4dp of its own top padding, so the first one starts 14dp
                    // below the intro paragraph (the 10dp spacer plus 4dp). Bullets appear in the
                    // order of these calls.
                    LimitBullet(
                        "Passive Audio Recorders",
                        "Self-contained voice-activated dictaphones recording to local SD cards with zero RF (no Bluetooth, Wi-Fi, or cellular emissions). They produce no radio footprint to detect."
                    )
                    LimitBullet(
                        "Laser Microphones",
                        "Surveillance teams bouncing infrared lasers off exterior window panes from outside the building to measure acoustic glass vibrations. They radiate zero RF inside the room."
                    )
                    LimitBullet(
                        "Powered-Off Hardware",
                        "Microphones, cameras, or beacons that have died or are temporarily powered off generate zero RF emissions, zero magnetic flux, and zero active network ports."
                    )
                    LimitBullet(
                        "State-Sponsored Hardwired Gear",
                        "Fiber-optic covert video lines, analog balanced audio buried in structural conduit, and shielded TEMPEST installations engineered against radio emission leaks."
                    )
                }
            }
        }

        // Inspection Patterns
        item {
            // Both gradient stops are SurfaceBorder, so the border draws as a single flat colour.
            // This keeps the same outlinedCardBorder().copy(brush) pattern as the other two cards.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = SurfaceElevated),
                border = CardDefaults.outlinedCardBorder().copy(
                    brush = Brush.horizontalGradient(listOf(SurfaceBorder, SurfaceBorder))
                )
            ) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Search, null, Modifier.size(20.dp), tint = NeonCyan)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "TOP COVERT SURVEILLANCE LOCATIONS",
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = TextPrimary,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                    // The 12dp spacer plus the first entry's 6dp top padding gives an 18dp gap
                    // under the heading.
                    Spacer(Modifier.height(12.dp))
                    // Arguments go in the order name, detail, tool. The "1." to "6." numbering is
                    // typed into the name strings rather than computed, so reordering or removing
                    // an entry means renumbering the later strings by hand.
                    SearchLocationItem(
                        "1. Smoke Detectors Directly Above Beds / Desks",
                        "Most common disguise. Look for an extra tiny pinhole facing downward or angled toward the bed. Real detectors have uniform plastic bezels; covert ones often have a dark lens aperture.",
                        "Check Optical Strobe + Subnet IP Cam"
                    )
                    SearchLocationItem(
                        "2. Wall Outlets, Power Strips & USB Chargers",
                        "Commercial spy chargers plug into AC power for 24/7 video streaming without battery limits. Examine unused wall-wart chargers for small glass circles between prongs or next to USB sockets.",
                        "Check Wi-Fi Cam + High Magnetic Spike"
                    )
                    SearchLocationItem(
                        "3. Digital Alarm Clocks & Bluetooth Speakers",
                        "Often placed on nightstands directly facing beds. Shine a flashlight through tinted glass faceplates to see if a circuit board with a circular camera lens is hidden behind the mirror tint.",
                        "Check Optical Flash + BLE Unknown Peripheral"
                    )
                    // Unlike the other entries, this tool string names a manual physical test
                    // rather than an in-app check. It still shows after the same "Detection Tool:"
                    // prefix.
                    SearchLocationItem(
                        "4. Two-Way Mirrors (Fingernail Test)",
                        "Touch your fingernail tip to the mirror surface. On a normal mirror, there is a gap between your finger and its reflection. On a two-way mirror (second surface glass), your fingernail touches its reflection directly with zero gap.",
                        "Physical Fingernail Gap Test"
                    )
                    SearchLocationItem(
                        "5. Shower Heads & Bathroom Vent Grilles",
                        "Unscrew showerheads or inspect vent slits. Covert cameras require constant line-of-sight and are often placed in the upper corners or exhaust fan housings.",
                        "Check Optical Glint Viewfinder"
                    )
                    SearchLocationItem(
                        "6. Wall Screws & Coat Hooks",
                        "Tiny spy cameras are built directly into fake Philips/flathead screws. Real screws have matte metallic slots; spy screw cameras have an optical glass center dot.",
                        "Check Close-Up Camera Inspection"
                    )
                }
            }
        }

        item {
            // This closing card uses the darkest surface colour. Its border fades from RadarGreen
            // at 40% alpha on the left to the plain border colour on the right.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = SurfaceDark),
                border = CardDefaults.outlinedCardBorder().copy(
                    brush = Brush.horizontalGradient(listOf(RadarGreen.copy(alpha = 0.4f), SurfaceBorder))
                )
            ) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // At 18dp this icon is smaller than the 20dp icons of the other two cards,
                        // to match the smaller labelMedium heading next to it.
                        Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp), tint = RadarGreen)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "PRIVACY & OFFLINE INTEGRITY",
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = RadarGreen,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // This paragraph is fixed copy and reads no setting or runtime state, so it
                    // has to be edited by hand if the app's data handling changes.
                    Text(
                        "GhostSweep processes 100% of telemetry entirely on-device in real-time. Zero network telemetries, zero cloud databases, and zero analytics SDKs. All session logs remain strictly in your phone's local encrypted Room SQLite storage.",
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = TextSecondary,
                            fontSize = 11.sp,
                            lineHeight = 16.sp
                        )
                    )
                }
            }
        }
    }
}

/**
 * Draws one limitation as two stacked texts: the category, prefixed with "✕" in bold amber
 * monospace, and a smaller wrapped description below it. No maxLines is set, so long details wrap
 * to as many lines as they need.
 */
@Composable
private fun LimitBullet(category: String, details: String) {
    // Vertical padding of 4dp on each side puts 8dp between neighbouring bullets.
    Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "✕ $category",
            style = MaterialTheme.typography.bodySmall.copy(
                color = WarningAmber,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        )
        // At 11sp with a 15sp line height, the description is set tighter than the 12sp/17sp intro
        // paragraph of the same card.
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
 * Draws one hiding-spot entry as three stacked texts: a bold cyan title, the detail paragraph, and
 * the suggested check, prefixed with "Detection Tool: ". Every argument is shown verbatim, so any
 * numbering or wording comes from the caller.
 */
@Composable
private fun SearchLocationItem(name: String, detail: String, tool: String) {
    // With 6dp padding on each side, neighbouring entries sit 12dp apart.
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
        // This 2dp gap separates the amber tool line from the paragraph above it.
        Spacer(Modifier.height(2.dp))
        // labelSmall at 10sp makes the tool line the smallest text in the entry, and it is set in
        // monospace to match the titles.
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
