/*
 * Draws the license management dialog as stateless composables. LicenseManagementDialogContent
 * only renders the values it is given and forwards every tap to a lambda from the caller, so
 * license logic, status messages and the activating flag all live with the caller. The one piece
 * of shared state is the key text, held in a MutableState that the caller owns: the text field
 * writes it and the caller's onActivate reads it. licenseStatus picks the badge, the description
 * and whether the key input or the deactivate button is shown, while licenseManager is only read
 * for deviceId. ScannerActionButton, DefenseSystemShieldCard and HighlightChain are separate
 * styled pieces that take all their values as parameters.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.LicenseManager
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.radarGreen
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed
import com.example.ui.theme.warningAmber

// Scrolling content of the license management dialog: header, license status
// card, device signature, activation or deactivation controls, status message
// and the local unlock actions.
@Composable
fun LicenseManagementDialogContent(
    onClose: () -> Unit,
    licenseStatus: LicenseManager.Status,
    licenseManager: LicenseManager,
    clipboard: ClipboardManager,
    licenseKeyState: MutableState<String>,
    statusMessage: String?,
    isMessageError: Boolean,
    isActivating: Boolean,
    onActivate: () -> Unit,
    onRequestDeactivate: () -> Unit,
    onSandboxUnlock: () -> Unit,
    onOfflineActivate: () -> Unit,
    onRestoreTrial: () -> Unit
) {
    // Reads and writes go through the caller's MutableState, so typed text survives recomposition
    // and the caller's onActivate can read the same value.
    var licenseKeyInput by licenseKeyState

    // The whole dialog scrolls as one column, so no child here may fill or weigh itself
    // vertically. The weight(1f) calls below are horizontal, inside a Row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // 1. Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tile and the two title lines are grouped in their own Row, so SpaceBetween
            // in the outer Row pushes only the close button to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decorative icon tile, so contentDescription is null. The dismiss button below
                // carries the only spoken label in the header.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(neonCyan.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The 20dp icon is centred in the 32dp tile, which leaves (32 - 20) / 2 = 6dp
                    // of tinted margin on each side.
                    Icon(
                        Icons.Default.Security,
                        contentDescription = null,
                        tint = neonCyan,
                        modifier = Modifier.size(20.dp)
                    )
                }
                // Fixed 10dp gap between the tile and the title column.
                Spacer(Modifier.width(10.dp))
                // Title and subtitle stack with no spacing between them, and both set their font
                // size explicitly instead of using the theme's size.
                Column {
                    // copy keeps the rest of titleMedium and replaces only the colour, weight,
                    // size and font family.
                    Text(
                        text = "LICENSE & SYSTEM SECURITY",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.5.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    // The subtitle is smaller than the title and uses the accent colour, which
                    // sets it apart from the title's primary text colour.
                    Text(
                        text = "Titan Hardware-Bound Protection",
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = neonCyan,
                            fontSize = 10.5.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }
            }
            // onClose is called directly. Closing is never blocked, even while an activation is
            // running.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .size(30.dp)
                    .background(surfaceElevated, CircleShape)
            ) {
                // The 14dp glyph is centred in the 30dp circle set on the IconButton. Its
                // "Dismiss" label is what accessibility services read for the close action.
                Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = textSecondary, modifier = Modifier.size(14.dp))
            }
        }

        // 14dp gap between the header and the status card.
        Spacer(Modifier.height(14.dp))

        // 2. Current License Status Card
        val statusBorderColor = if (licenseStatus.isActivated) radarGreen.copy(alpha = 0.5f) else warningAmber.copy(alpha = 0.5f)
        // The border is green at half alpha when isActivated is true, and amber otherwise.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = surfaceElevated,
            border = BorderStroke(1.dp, statusBorderColor)
        ) {
            // spacedBy(6.dp) puts 6dp between every child. When activated, the children are the
            // badge row, the description, a 6dp Spacer and the details panel, so the panel sits 6
            // + 6 + 6 = 18dp below the description.
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // SpaceBetween pushes the heading to the left edge and the badge to the right
                // edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Fixed heading. The badge beside it carries the actual status.
                    Text(
                        text = "CURRENT LICENSE STATUS",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = textSecondary,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    // These `when` expressions have no else branch, so they only compile while
                    // every Status subtype is listed. A new subtype must get a label, a colour and
                    // a description here.
                    val statName = when (licenseStatus) {
                        is LicenseManager.Status.TRIAL -> "TRIAL"
                        is LicenseManager.Status.ACTIVATED -> "PRO FULL"
                        is LicenseManager.Status.FREE -> "FREE MODE"
                        is LicenseManager.Status.EXPIRED -> "EXPIRED"
                    }
                    // The badge uses the same colour at 0.15 alpha for its fill and at 0.5 alpha
                    // for its border.
                    val statColor = when (licenseStatus) {
                        is LicenseManager.Status.TRIAL -> neonCyan
                        is LicenseManager.Status.ACTIVATED -> radarGreen
                        is LicenseManager.Status.FREE -> warningAmber
                        is LicenseManager.Status.EXPIRED -> threatRed
                    }
                    // With 12dp corners on a badge only a few dp tall, the corner radius is
                    // clamped to the badge height, so the ends are drawn fully rounded.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = statColor.copy(alpha = 0.15f),
                        border = BorderStroke(1.dp, statColor.copy(alpha = 0.5f))
                    ) {
                        // The padding is inside the Surface, so the tinted fill and the border
                        // wrap the label with 8dp on the sides and 2dp above and below.
                        Text(
                            text = statName,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            color = statColor,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                // daysLeft is only reachable in the TRIAL branch, through the smart cast from the
                // `is` check.
                Text(
                    text = when (licenseStatus) {
                        is LicenseManager.Status.TRIAL -> "You are testing the full features of CyberShield Pro for ${licenseStatus.daysLeft} more days."
                        is LicenseManager.Status.ACTIVATED -> "Your license is validated. Full Cloud Intelligence and Scan History syncing unlocked."
                        is LicenseManager.Status.FREE -> "Default account active. Upgrade to Pro to enable continuous real-time protection and cloud vault."
                        is LicenseManager.Status.EXPIRED -> "Your trial period has ended. Activate a temporary pass or full pass key for storage."
                    },
                    color = textPrimary,
                    fontSize = 10.5.sp,
                    lineHeight = 14.sp
                )

                // Extra details when activated
                if (licenseStatus is LicenseManager.Status.ACTIVATED) {
                    // This block is keyed on the ACTIVATED subtype. The input or deactivate choice
                    // further down is keyed on isActivated instead.
                    Spacer(Modifier.height(6.dp))
                    // A deepVoid panel inset in the elevated card. It holds fixed confirmation
                    // lines and reads no field of the status.
                    Surface(
                        color = deepVoid,
                        shape = RoundedCornerShape(6.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Three check rows, 4dp apart, inside 10dp of padding.
                        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Each row is a 10dp check icon, a 4dp gap and a line of text. The
                            // three rows differ only in their text and in whether the text is
                            // bold.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Decorative check, so it has no contentDescription. The text
                                // beside it is what gets read out.
                                Icon(Icons.Default.Check, contentDescription = null, tint = radarGreen, modifier = Modifier.size(10.dp))
                                Spacer(Modifier.width(4.dp))
                                // Only this first line is bold, which sets it apart from the two
                                // lines below it.
                                Text(
                                    text = "PIN and OTP code registered to item owner",
                                    color = radarGreen,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Second confirmation row, with the same layout as the first but not
                            // bold.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Check, contentDescription = null, tint = radarGreen, modifier = Modifier.size(10.dp))
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    text = "Automatic Cloud cleaner adapter synchronized",
                                    color = radarGreen,
                                    fontSize = 9.sp
                                )
                            }
                            // Last confirmation row, with the same layout as the second.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Check, contentDescription = null, tint = radarGreen, modifier = Modifier.size(10.dp))
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    text = "Gemini Pro extra attack schemas active",
                                    color = radarGreen,
                                    fontSize = 9.sp
                                )
                            }
                        }
                    }
                }
            }
        }

        // 10dp gap between the status card and the device signature strip.
        Spacer(Modifier.height(10.dp))

        // 3. Device signature
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = surfaceElevated,
            border = BorderStroke(1.dp, surfaceBorder)
        ) {
            // The label group goes on the left and the copy button on the right. The 8dp
            // horizontal and 6dp vertical padding keep the strip compact.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp, 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The icon, label and id form one group, so SpaceBetween separates only the group
                // from the copy button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Decorative phone glyph, drawn at the same 10dp size as the check icons in
                    // the status card.
                    Icon(
                        Icons.Default.Smartphone,
                        contentDescription = null,
                        tint = neonCyan,
                        modifier = Modifier.size(10.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    // Static label. The trailing space inside the string separates it from the id
                    // text that follows.
                    Text(
                        text = "IMEI/HARDWARE: ",
                        color = textSecondary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // deviceId is read on every recomposition, and once more when the copy
                    // button is tapped. The clipboard gets the value read at tap time.
                    Text(
                        text = licenseManager.deviceId,
                        color = textPrimary,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // Copies the raw id as plain AnnotatedString text, without the "IMEI/HARDWARE: "
                // label.
                IconButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(licenseManager.deviceId))
                    },
                    modifier = Modifier.size(20.dp)
                ) {
                    // The "Copy Signature" label is what accessibility services announce for the
                    // copy action. The button is 20dp square.
                    Icon(Icons.Default.ContentCopy, contentDescription = "Copy Signature", tint = textSecondary, modifier = Modifier.size(10.dp))
                }
            }
        }

        // 12dp gap before either the activation controls or the deactivate button.
        Spacer(Modifier.height(12.dp))

        // 4. Code input (Only activation code controls if not full)
        if (!licenseStatus.isActivated) {
            // The key input and verify button appear only while isActivated is false. Otherwise
            // only the deactivate button is shown.
            Text(
                text = "ACTIVATE LICENSE KEY",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = textSecondary,
                    fontSize = 10.5.sp,
                    fontFamily = FontFamily.Monospace
                )
            )
            // 6dp gap between the heading and the key field.
            Spacer(Modifier.height(6.dp))

            // Input is stored exactly as typed, with no trimming or case change. Any normalisation
            // is left to whatever reads licenseKeyState.
            OutlinedTextField(
                value = licenseKeyInput,
                onValueChange = { licenseKeyInput = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = "CS-PILOT, CS-STD-IS-XXXX, CS-OWNER-STD",
                        color = textSecondary,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp
                    )
                },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall.copy(
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = neonCyan,
                    unfocusedBorderColor = surfaceBorder
                )
            )

            // 8dp gap between the key field and the verify button.
            Spacer(Modifier.height(8.dp))

            // Disabled while a request is in flight, so it cannot be submitted twice. Also
            // disabled for empty or whitespace-only input, because isNotBlank is false for both.
            Button(
                onClick = onActivate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isActivating && licenseKeyInput.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = neonCyan,
                    contentColor = deepVoid
                )
            ) {
                // The spinner replaces the label for as long as isActivating is true. The button
                // is disabled then, so taps are ignored.
                if (isActivating) {
                    // A 16dp spinner drawn in deepVoid, so it stays visible on the cyan button. It
                    // is shown with no label while the request runs.
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = deepVoid)
                } else {
                    // This label shows whenever no request is running, whether or not blank input
                    // has disabled the button.
                    Text("VERIFY AUTO-EXTEND OTP TOKEN", fontWeight = FontWeight.Bold, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
        } else {
            // Also disabled while isActivating is true, so a deactivate request cannot overlap an
            // activation.
            OutlinedButton(
                onClick = onRequestDeactivate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isActivating,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = threatRed
                ),
                border = BorderStroke(1.dp, threatRed.copy(alpha = 0.5f))
            ) {
                // The deactivate button keeps this label at all times. Unlike the verify button,
                // it never swaps in a spinner.
                Text("VALIDATE PINS AND DEACTIVATE KEY", fontWeight = FontWeight.Bold, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }

        // Activation status message
        // Only null hides the message and its spacer. Any non-null text is shown, red when
        // isMessageError is true and green otherwise.
        if (statusMessage != null) {
            // The 8dp gap appears only together with the message, so a null message leaves no
            // empty space.
            Spacer(Modifier.height(8.dp))
            // Full width together with TextAlign.Center keeps the message centred, even when it
            // wraps onto several lines.
            Text(
                text = statusMessage,
                color = if (isMessageError) threatRed else radarGreen,
                fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 14dp gap between the license controls and the unlock actions, which are always visible.
        Spacer(Modifier.height(14.dp))

        // Local offline sandbox unlock
        Button(
            onClick = onSandboxUnlock,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = surfaceElevated,
                contentColor = textPrimary
            ),
            border = BorderStroke(1.dp, surfaceBorder)
        ) {
            // This button and the two below it are shown whatever the license status is. They are
            // never disabled, not even while isActivating is true.
            Text(
                text = "PREMIUM MODE 1: LOCAL OFFLINE SANDBOX FALLBACK",
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }

        // 8dp gap between the sandbox button and the pair of buttons below it.
        Spacer(Modifier.height(8.dp))

        // The two buttons split the width equally after the 8dp gap. For example, 328dp of width
        // gives each (328 - 8) / 2 = 160dp. Top alignment keeps both labels level at the top if
        // one wraps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Offline 30-day activation
            OutlinedButton(
                onClick = onOfflineActivate,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = neonCyan),
                border = BorderStroke(1.dp, surfaceBorder)
            ) {
                // The smaller 9.5sp text helps the label fit in half the width. If it still wraps,
                // the Row's top alignment keeps the two labels level.
                Text("ACTIVATE OFFLINE-30D", fontSize = 9.5.sp, fontFamily = FontFamily.Monospace)
            }

            // Restore TRIAL
            OutlinedButton(
                onClick = onRestoreTrial,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary),
                border = BorderStroke(1.dp, surfaceBorder)
            ) {
                // Same size and font as its neighbour, so the two halves match.
                Text("REBOOT TRIAL MODE", fontSize = 9.5.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/**
 * Full-width, 46dp tall action button. When enabled is false it swaps to surfaceElevated,
 * surfaceBorder and textSecondary, and drops the click handler entirely.
 */
@Composable
fun ScannerActionButton(
    text: String,
    background: Color,
    textColor: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // 8dp rounded corners. The same fill colour is also passed as the Surface color, so both
    // layers agree.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (enabled) background else surfaceElevated)
            .height(46.dp)
            .then(
                if (enabled) Modifier.clickable { onClick() } else Modifier
            ),
        shape = RoundedCornerShape(8.dp),
        color = if (enabled) background else surfaceElevated,
        border = BorderStroke(1.dp, if (enabled) Color.Black.copy(alpha = 0.2f) else surfaceBorder)
    ) {
        // fillMaxSize takes the full width and the 46dp height from the modifier chain, so the
        // centred arrangement and alignment put the text in the middle of the button.
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Disabled text uses textSecondary whatever textColor is passed.
            Text(
                text = text,
                color = if (enabled) textColor else textSecondary,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            )
        }
    }
}

/**
 * One-line status card: a tinted icon tile, a title and description, and a trailing check icon,
 * all tinted with `color`.
 */
@Composable
fun DefenseSystemShieldCard(
    icon: ImageVector,
    title: String,
    desc: String,
    color: Color
) {
    // The card frame uses the same 8dp corners, fill and border colour as the device signature
    // strip in the dialog.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = surfaceElevated,
        border = BorderStroke(1.dp, surfaceBorder)
    ) {
        // 10dp of padding on every side around the tile, the text and the check icon.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tile background is `color` at 0.12 alpha, and the icon is drawn at full `color`.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Decorative icon, so it has no contentDescription. The title text names the card.
                Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
            }
            // 10dp gap between the tile and the text column.
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column only the space left after the fixed tile, spacer
            // and check icon, so a long title cannot push the check icon off the card.
            Column(modifier = Modifier.weight(1f)) {
                // The title has no line limit, so a long title wraps and makes the card taller.
                // Only the description is cut to one line.
                Text(
                    text = title,
                    color = textPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace
                )
                // 2dp gap between the title and the description.
                Spacer(Modifier.height(2.dp))
                // The description is cut to a single line with an ellipsis, so every card keeps
                // the same height however long desc is.
                Text(
                    text = desc,
                    color = textSecondary,
                    fontSize = 9.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The trailing check uses the same colour as the tile. Because it comes after the
            // weighted column, the Row measures it first, so it always keeps its full 12dp.
            Icon(Icons.Default.CheckCircle, contentDescription = null, tint = color, modifier = Modifier.size(12.dp))
        }
    }
}

/**
 * A single row with an 8dp cyan dot before the text, padded 6dp on all sides.
 */
@Composable
fun HighlightChain(text: String) {
    // Center arrangement only has an effect if a caller stretches this Row, because by default the
    // Row wraps its content.
    Row(
        modifier = Modifier.padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // An empty Box with a circular background draws the dot. It has no content and no
        // semantics.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(neonCyan, CircleShape)
        )
        // 6dp gap between the dot and the text.
        Spacer(Modifier.width(6.dp))
        // The text has no line limit, so long text wraps and the dot stays vertically centred
        // against the whole text block.
        Text(
            text = text,
            color = textPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
