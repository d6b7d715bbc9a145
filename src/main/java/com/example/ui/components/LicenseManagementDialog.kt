/*
 * Renders the license management screen as a full-width Compose dialog that mirrors the license
 * manager's state and sends it activation and deactivation requests. The manager's license, trial
 * and busy flows are collected as Compose state, so each new emission recomposes the header, trial
 * card, status panel and buttons. Text pasted into the field is normalized and kept locally.
 * Activation passes that text to the manager in a coroutine, then either closes the dialog or
 * shows the failure message under the field. A separate alert, opened by the hardware ID button,
 * checks the device ID and, when one exists, reveals a row that shows it and copies it.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.license.LicenseManager
import com.example.ui.theme.CyberBlue
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.DeepVoid
import com.example.ui.theme.MediumNavy
import com.example.ui.theme.NeonCyan
import com.example.ui.theme.RadarGreen
import com.example.ui.theme.SurfaceDark
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.TextTertiary
import com.example.ui.theme.ThreatRed
import kotlinx.coroutines.launch

/**
 * Full-width license dialog: a header, the trial card, hardware ID export, the trust status panel
 * and license string entry. Shared state comes from licenseManager flows; input, error and
 * sub-dialog flags are local and reset whenever the dialog leaves composition.
 */
@Composable
fun LicenseManagementDialog(
    licenseManager: LicenseManager, 
    onDismiss: () -> Unit
) {
    // The clipboard and context are captured here during composition. The click lambdas below run
    // outside composition and cannot read composition locals themselves.
    val clipboardManager = LocalClipboardManager.current
    // This context is used only for the copy toast. It is the one current where the dialog is
    // composed.
    val context = LocalContext.current
    // This scope is tied to the dialog's composition, so an activation still running when the
    // dialog is removed is cancelled with it.
    val coroutineScope = rememberCoroutineScope()
    
    // collectAsState starts from each flow's current value and recomposes this function on every
    // later emission. The manager owns these flows, and the dialog only reads them.
    val licenseState by licenseManager.licenseState.collectAsState()
    val trialState by licenseManager.trialState.collectAsState()
    // Disables both action buttons and swaps the activate label for a spinner while the manager is
    // working.
    val isBusy by licenseManager.isBusy.collectAsState()
    
    // Always holds trimmed, uppercased text, because onValueChange normalizes every edit before
    // storing it.
    val inputKeyHex = remember { mutableStateOf("") }
    // Null means no error. Non-null turns the text field red and shows the message under it.
    // Errors from activation and from hardware ID export share this slot.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Becomes true only after the export sub-dialog finds a non-blank hardware ID. Nothing here
    // sets it back to false, so the ID row stays visible until the dialog is recomposed from
    // scratch.
    val isHardwareIdExported = remember { mutableStateOf(false) }
    // Drives the AlertDialog declared after this Dialog, which opens as a separate window above
    // it.
    val showHardwareIdDialog = remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false drops the platform's fixed dialog width, so the Surface
    // below sizes itself to the window minus its own padding. A tap outside or the back button
    // calls onDismiss, the same callback the close icon uses.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The 10 dp horizontal padding keeps the card from touching the screen edges. The gradient
        // brush draws the 1.5 dp border with a left-to-right colour blend.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 16.dp),
            shape = RoundedCornerShape(16.dp),
            color = SurfaceDark,
            border = BorderStroke(1.5.dp, Brush.horizontalGradient(listOf(NeonCyan, CyberBlue))),
            tonalElevation = 8.dp
        ) {
            // verticalScroll lets the whole content scroll when it is taller than the window. That
            // happens, for example, when the trial card, the exported ID row and an error line are
            // all shown at once on a small screen.
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and its tint both follow isActivated: verified and cyan when
                    // licensed, shield and yellow otherwise.
                    val shieldIcon = if (licenseState.isActivated) {
                        Icons.Filled.Verified
                    } else {
                        Icons.Filled.Security
                    }
                    
                    // The contentDescription stays the same in both states. Accessibility services
                    // therefore do not announce whether the app is licensed.
                    Icon(
                        imageVector = shieldIcon,
                        contentDescription = "Security Shield",
                        tint = if (licenseState.isActivated) NeonCyan else CyberYellow,
                        modifier = Modifier.size(28.dp)
                    )
                    // This 12 dp gap keeps the title block apart from the icon.
                    Spacer(modifier = Modifier.width(12.dp))
                    // The weight takes up all the remaining width, which pushes the close button
                    // to the far end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "ISRO PRO License",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            color = NeonCyan
                        )
                        // This subtitle is fixed text. Nothing in this function checks signatures;
                        // activation is left entirely to the manager.
                        Text(
                            "ED25519 SIGNED LICENSE SYSTEM",
                            style = MaterialTheme.typography.labelSmall,
                            color = TextTertiary,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The close icon calls onDismiss directly and leaves the local input
                    // untouched. Whether the dialog actually disappears depends on the caller
                    // removing it from composition.
                    IconButton(onClick = onDismiss) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = "Close", tint = TextSecondary)
                    }
                }

                // This gap always appears under the header, whether or not the trial card follows.
                Spacer(modifier = Modifier.height(16.dp))

                // Trial alert card
                if (!licenseState.isActivated) {
                    // The trial card is shown only while unlicensed. Every colour in it is green
                    // while trialState.isTrialActive and crimson otherwise, so active and ended
                    // trials look different.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = if (trialState.isTrialActive) RadarGreen.copy(alpha = 0.05f) else ThreatRed.copy(alpha = 0.05f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, if (trialState.isTrialActive) RadarGreen.copy(alpha = 0.3f) else ThreatRed.copy(alpha = 0.3f))
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The hourglass icon is the same in both trial states; only its tint
                            // changes.
                            Icon(
                                imageVector = Icons.Filled.HourglassEmpty, 
                                contentDescription = "Trial icon",
                                tint = if (trialState.isTrialActive) RadarGreen else ThreatRed,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Column {
                                // The heading turns grey, not red, once the trial has ended, so
                                // only the message line below carries the warning colour.
                                Text(
                                    "UNLICENSED STATUS",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (trialState.isTrialActive) RadarGreen else TextSecondary,
                                    fontWeight = FontWeight.Bold
                                )
                                // The trial message is shown exactly as trialState supplies it and
                                // may wrap over several lines inside the card.
                                Text(
                                    trialState.message,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (trialState.isTrialActive) RadarGreen else ThreatRed,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                    // This spacer sits inside the unlicensed branch, so the gap disappears
                    // together with the card.
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Export Hardware ID Modal prompt button
                Button(
                    onClick = { showHardwareIdDialog.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = NeonCyan.copy(alpha = 0.1f),
                        contentColor = NeonCyan
                    ),
                    border = BorderStroke(1.dp, NeonCyan.copy(alpha = 0.3f)),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // This button only opens the export sub-dialog. The device ID is read later,
                    // in that sub-dialog's confirm action.
                    Icon(imageVector = Icons.Filled.Info, contentDescription = "Hardware ID code info")
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("PRE-REQUISITE: EXPORT UNIQUE HARDWARE ID", fontWeight = FontWeight.Bold)
                }

                // Exported hardware ID with copy action
                if (isHardwareIdExported.value) {
                    // This spacer belongs to the revealed branch, so the 12 dp gap is absent until
                    // an ID has been exported.
                    Spacer(modifier = Modifier.height(12.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = SurfaceDark,
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, MediumNavy)
                    ) {
                        // SpaceBetween puts the ID text at the start of the row and the copy
                        // button at its end.
                        Row(
                            modifier = Modifier.padding(12.dp).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The shown text and the copied text come from two separate reads of
                            // the same deviceId property, one here and one in the click handler.
                            Text(
                                text = licenseManager.deviceId,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold,
                                color = NeonCyan,
                                fontFamily = FontFamily.Monospace
                            )
                            // The click puts deviceId on the clipboard as plain text and confirms
                            // with a short toast. It changes no dialog state.
                            IconButton(
                                onClick = {
                                    clipboardManager.setText(AnnotatedString(licenseManager.deviceId))
                                    Toast.makeText(context, "Copied hardware ID!", Toast.LENGTH_SHORT).show()
                                },
                                modifier = Modifier.size(32.dp)
                            ) {
                                // The 20 dp icon sits inside a 32 dp button, which shrinks the
                                // usual touch target so the button fits the row.
                                Icon(imageVector = Icons.Filled.ContentCopy, contentDescription = "Copy code", tint = NeonCyan, modifier = Modifier.size(20.dp))
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Status display panel
                val isActiveLicensed = licenseState.isActivated
                // The label depends only on whether licenseKey is non-null. It is
                // checked separately from isActiveLicensed, so the two can disagree.
                val keyStatusLabel = if (licenseState.licenseKey != null) {
                    "Registered Client Primary Key"
                } else {
                    "Pending Valid Signed Key Import"
                }

                // Background and border switch on isActiveLicensed alone. The same flag also picks
                // the heading colour and which of the two text blocks follows the label.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = if (isActiveLicensed) Color(0xFF00361A).copy(alpha = 0.3f) else MediumNavy.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, if (isActiveLicensed) NeonCyan.copy(alpha = 0.5f) else MediumNavy)
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            "SYSTEM SIGNED TRUST STATUS",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = if (isActiveLicensed) NeonCyan else CyberYellow,
                            fontFamily = FontFamily.Monospace
                        )
                        Spacer(Modifier.height(8.dp))
                        // The label text follows keyStatusLabel, but its colour follows
                        // isActiveLicensed.
                        Text(
                            text = keyStatusLabel,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.ExtraBold,
                            color = if (isActiveLicensed) RadarGreen else TextPrimary
                        )
                        
                        // The feature list is one fixed string, identical for every activated
                        // license.
                        if (isActiveLicensed) {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "UNLOCKED FEATURE POWERS:",
                                style = MaterialTheme.typography.labelSmall,
                                color = NeonCyan,
                                fontWeight = FontWeight.Bold
                            )
                            // The four lines are joined with newlines into a single Text. The 18
                            // sp line height spaces the check marks evenly.
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "✅ Full satellite communication channels activated\n" +
                                "✅ Virtual face detection engine (ML processing) active\n" +
                                "✅ 3D antenna matrix scanner tracker ready\n" +
                                "✅ Advanced advanced encryption channel access",
                                style = MaterialTheme.typography.bodySmall,
                                color = TextPrimary,
                                lineHeight = 18.sp
                            )
                        } else {
                            // The unlicensed branch shows fixed setup steps that point at the ID
                            // button above and the input field below.
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "LOCK PROTECTION STATUS:",
                                style = MaterialTheme.typography.labelSmall,
                                color = CyberYellow,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(4.dp))
                            // These numbered steps repeat the instructions of the export
                            // sub-dialog in shorter form.
                            Text(
                                "This application uses secure cryptographic licenses for full access.\n" +
                                "To unlock additional features and start connecting:\n" +
                                "1. Copy your unique hardware ID name above\n" +
                                "2. Share it with the admin to receive an activation license file\n" +
                                "3. Import your license file below to activate",
                                style = MaterialTheme.typography.bodySmall,
                                color = TextSecondary,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }

                // This gap separates the status panel from the input section.
                Spacer(modifier = Modifier.height(20.dp))

                // Key input entry
                Text("PASTE SIGNED LICENSE STRING HERE", style = MaterialTheme.typography.labelMedium, color = NeonCyan, fontWeight = FontWeight.Bold)
                // The label above and the placeholder inside the field carry the same wording.
                Spacer(modifier = Modifier.height(6.dp))
                // Every edit is trimmed and uppercased, so " ab12 " is stored as "AB12". Trimming
                // on each keystroke also means leading or trailing spaces can never stay in the
                // field.
                OutlinedTextField(
                    value = inputKeyHex.value,
                    onValueChange = {
                        inputKeyHex.value = it.trim().uppercase()
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 120.dp),
                    placeholder = {
                        Text(
                            "Paste signed license string here",
                            style = MaterialTheme.typography.bodySmall,
                            color = TextSecondary.copy(alpha = 0.4f),
                            fontFamily = FontFamily.Monospace
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = NeonCyan,
                        unfocusedBorderColor = NeonCyan.copy(alpha = 0.3f),
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        cursorColor = NeonCyan,
                        focusedContainerColor = DeepVoid.copy(alpha = 0.5f),
                        unfocusedContainerColor = DeepVoid.copy(alpha = 0.5f)
                    ),
                    isError = errorMessage.value != null
                )
                // The message is read again at render time, and the text appears only while it is
                // non-null.
                if (errorMessage.value != null) {
                    // The !! cannot fail here, because this same composition pass checked the
                    // value just above and nothing writes it in between.
                    Text(errorMessage.value!!, style = MaterialTheme.typography.bodySmall, color = ThreatRed, modifier = Modifier.padding(top = 4.dp))
                }

                // This gap sits below the field, or below the error text when an error is shown.
                Spacer(modifier = Modifier.height(16.dp))

                // Activation btn
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Disabled while isBusy, which keeps a second activation from starting while
                    // one is running.
                    Button(
                        onClick = {
                            if (inputKeyHex.value.isEmpty()) {
                                // An empty field stops here with a prompt and no call to the
                                // manager. Since every edit is trimmed, input made only of spaces
                                // also ends up empty and takes this path.
                                errorMessage.value = "Please paste your full license string."
                                // return@Button leaves only this click lambda, so no coroutine is
                                // launched.
                                return@Button
                            }
                            coroutineScope.launch {
                                // The field is read when the coroutine body runs, right after the
                                // click, and passed unchanged to the manager. isSuccess on the
                                // returned result picks one of the two branches below.
                                val res = licenseManager.activateLicense(inputKeyHex.value)
                                // On success the typed text is not cleared before onDismiss. It is
                                // dropped only when the dialog leaves composition and its
                                // remembered state goes with it.
                                if (res.isSuccess) {
                                    // Success: dismiss modal
                                    onDismiss()
                                } else {
                                    // The fallback text is used when there is no exception, or
                                    // when its message is null. Otherwise the exception's own
                                    // message is shown as is. Example: a failure carrying the
                                    // message "Invalid signature" shows that text under the field
                                    // and turns its border red.
                                    errorMessage.value = res.exceptionOrNull()?.message ?: "Activation rejected by signature protector"
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = NeonCyan,
                            contentColor = DeepNavy,
                            disabledContainerColor = NeonCyan.copy(alpha = 0.4f),
                            disabledContentColor = DeepNavy.copy(alpha = 0.6f)
                        ),
                        shape = RoundedCornerShape(8.dp),
                        enabled = !isBusy
                    ) {
                        // The spinner replaces the label rather than sitting beside it, so the
                        // button keeps its size.
                        if (isBusy) {
                            // The 16 dp indicator with a 2 dp stroke is tinted with the button's
                            // content colour, so it stays visible on the filled background.
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = DeepNavy,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // The label is hidden for the whole time isBusy is true. It comes back
                            // when the busy flow emits false.
                            Text("ACTIVATE SYSTEM LICENSE", fontWeight = FontWeight.ExtraBold)
                        }
                    }

                    // De-register is offered only while licensed. When it is absent, the activate
                    // button fills the row through its weight.
                    if (licenseState.isActivated) {
                        // The button launches deactivation in the dialog's scope, and the field is
                        // cleared at once, before the manager call finishes. If deactivateDevice
                        // sets isActivated to false, this button leaves the row on the next
                        // recomposition. Nothing here checks how the call ended.
                        Button(
                            onClick = {
                                coroutineScope.launch { licenseManager.deactivateDevice() }
                                inputKeyHex.value = ""
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ThreatRed.copy(alpha = 0.1f),
                                contentColor = ThreatRed
                            ),
                            border = BorderStroke(1.dp, ThreatRed.copy(alpha = 0.3f)),
                            shape = RoundedCornerShape(8.dp),
                            enabled = !isBusy
                        ) {
                            // Like the activate button, this one is disabled while isBusy is true.
                            Text("DE-REGISTER KEY", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }

    // Sub-modal Hardware Generation / Export warning popup
    if (showHardwareIdDialog.value) {
        // Declared outside the Dialog content, so it renders as its own window over the license
        // dialog.
        AlertDialog(
            onDismissRequest = { showHardwareIdDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        // A non-blank ID reveals the ID row and clears any error. A blank ID puts
                        // the message under the license field instead. The sub-dialog closes in
                        // both cases.
                        if (licenseManager.deviceId.isNotBlank()) {
                            // Setting this flag is one-way. A later export that finds a blank ID
                            // shows the error but leaves the row that was already revealed in
                            // place.
                            isHardwareIdExported.value = true
                            errorMessage.value = null
                        } else {
                            // This message goes into the same slot as activation errors, so it
                            // turns the license field red even though the field itself holds
                            // nothing wrong. The next edit in the field clears it.
                            errorMessage.value = "Hardware ID unavailable"
                        }
                        // Closing in every branch means a single tap on export always ends the
                        // sub-dialog, whatever the outcome.
                        showHardwareIdDialog.value = false
                    }
                }) {
                    // The confirm action launches a coroutine, yet everything in its body is a
                    // plain state write.
                    Text("EXPORT HARDWARE ID", color = NeonCyan, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showHardwareIdDialog.value = false }) {
                    // Dismissing only hides the sub-dialog. It leaves the export flag and the
                    // error message as they were.
                    Text("DISMISS & CONTINUE", color = TextSecondary, fontWeight = FontWeight.Bold)
                }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The same shield icon as the unlicensed header is used here, but it always
                    // has the cyan tint.
                    Icon(
                        imageVector = Icons.Filled.Security,
                        contentDescription = "Hardware warning",
                        tint = NeonCyan
                    )
                    Spacer(Modifier.width(8.dp))
                    // The title is fixed and does not depend on licenseState.
                    Text("CODE ONLY LOCK PROTECTION", fontWeight = FontWeight.Bold, color = NeonCyan)
                }
            },
            text = {
                Column {
                    // The body text is fixed and reads no state. It looks the same whether or not
                    // the app is already licensed.
                    Text("This app's license system keeps you authenticated using its unique hardware ID key.", style = MaterialTheme.typography.bodyMedium, color = TextPrimary)
                    Spacer(Modifier.height(12.dp))
                    Text("To unlock the features and activate your workspace:", fontWeight = FontWeight.Bold, color = CyberYellow)
                    Spacer(Modifier.height(6.dp))
                    Text("1. Share your unique hardware ID code with the administrator.", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                    Text("2. Receive your signed license file.", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                    // Step three refers to the field in the license dialog behind this alert,
                    // which stays composed while the alert is open.
                    Text("3. Paste your granted license string into the field.", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                }
            }
        )
    }
}
