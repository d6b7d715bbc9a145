/*
 * Provides the parts of a license settings dialog, which share state through MutableState holders
 * passed in by the caller: the key text, the isActivating flag, the status message, and the dialog
 * and confirmation visibility flags. Each part writes to those holders instead of keeping state of
 * its own. One owner must therefore create them and pass the same instances everywhere, so that
 * the spinner, the disabled key field and the status line stay in step. Background work runs in
 * the caller's CoroutineScope, and results are read back from LicenseManager's return values as
 * well as from its statusMessage and updateInfo state.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.LicenseManager
import com.example.ui.theme.CyberBlue
import com.example.ui.theme.DeepVoid
import com.example.ui.theme.RadarGreen
import com.example.ui.theme.StealthPurple
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.ThreatRed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Shows the hardware device ID; the copy action puts it on the clipboard and closes the dialog.
 */
@Composable
fun DeviceIdRow(
    licenseManager: LicenseManager,
    clipboardManager: ClipboardManager,
    statusMessage: MutableState<String?>,
    showDialog: MutableState<Boolean>
) {
    // The 10dp padding follows fillMaxWidth, so it insets the content within the full row width
    // rather than shrinking the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column the remaining width, so the copy button keeps its 28dp
        // however long the ID is.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "HARDWARE DEVICE ID",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = TextSecondary,
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.Monospace
                )
            )
            // Long IDs are cut off with an ellipsis on screen only. The copy action re-reads the
            // full ID from the manager.
            Text(
                text = licenseManager.deviceId,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TextPrimary,
                    fontSize = 10.5.sp,
                    fontFamily = FontFamily.Monospace
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Copying also closes the dialog, so the confirmation message is shown outside it.
        IconButton(
            onClick = {
                clipboardManager.setText(AnnotatedString(licenseManager.deviceId))
                statusMessage.value = "Device ID copied to clipboard!"
                showDialog.value = false
            },
            modifier = Modifier.size(28.dp)
        ) {
            // Unlike the decorative icons elsewhere, this one has a content description because it
            // is the button's only content and the only thing a screen reader can announce.
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy Device ID",
                tint = RadarGreen,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

/*
 * License key field; the input is converted to uppercase as it is typed.
 */
@Composable
fun LicenseKeyInput(
    licenseKeyInput: MutableState<String>,
    isActivating: MutableState<Boolean>
) {
    // The field is disabled while isActivating is true, which covers both activation and
    // de-registration.
    OutlinedTextField(
        value = licenseKeyInput.value,
        onValueChange = { licenseKeyInput.value = it.uppercase() },
        label = { Text("License Key", fontSize = 10.sp) },
        placeholder = { Text("Paste or type your key", fontSize = 10.sp) },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        singleLine = true,
        textStyle = TextStyle(
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            color = TextPrimary
        ),
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedBorderColor = SurfaceBorder,
            focusedBorderColor = RadarGreen,
            unfocusedLabelColor = TextSecondary,
            focusedLabelColor = RadarGreen
        ),
        enabled = !isActivating.value
    )
}

/*
 * Clears the status message and runs the activation in the background.
 */
fun activateLicense(
    scope: CoroutineScope,
    statusMessage: MutableState<String?>,
    licenseManager: LicenseManager,
    licenseKeyInput: MutableState<String>,
    isActivating: MutableState<Boolean>
) {
    // Cleared synchronously so an earlier result disappears as soon as activation is requested,
    // before the background work reports anything.
    statusMessage.value = null
    // launch returns immediately, so activateLicense never blocks its caller, and the outcome
    // arrives later through statusMessage.
    scope.launch {
        // The flag is raised inside the coroutine, not before launch. The key field and the
        // activate button only switch to their busy state once the coroutine starts.
        isActivating.value = true
        // The key is read when the coroutine runs, not when this function is called, so it is the
        // field's current value. LicenseKeyInput has already uppercased it.
        val activated = licenseManager.activateLicense(licenseKeyInput.value).isSuccess
        // Cleared on both success and failure, which re-enables the key field and restores the
        // activate label.
        isActivating.value = false
        // Only isSuccess of the returned Result is used. The Result's own exception is never
        // shown; on failure the text comes from the manager's statusMessage state instead.
        statusMessage.value = if (activated) {
            "License activated successfully!"
        } else {
            // Falls back to a generic text when the manager left no error message (null).
            licenseManager.statusMessage.value ?: "Activation failed."
        }
    }
}

/*
 * Contents of the activate button: a spinner while activating, otherwise the label.
 */
@Composable
fun ActivateButtonContent(isActivating: State<Boolean>) {
    // Takes read-only State, so this content can only reflect the flag. activateLicense and
    // LicenseActionButtons are what change it. The 16dp spinner with a 2dp stroke stands in for
    // the small label text.
    if (isActivating.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = DeepVoid, strokeWidth = 2.dp)
    } else {
        Text("Activate License", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }
}

/*
 * Queries the server and syncs updates, showing result in main screen and dismissing dialog.
 */
@Composable
fun CheckUpdatesButton(
    statusMessage: MutableState<String?>,
    showDialog: MutableState<Boolean>,
    licenseManager: LicenseManager,
    scope: CoroutineScope
) {
    // The dialog closes before the check starts, so the progress text and the final result appear
    // on the main screen rather than in the dialog.
    Button(
        onClick = {
            statusMessage.value = "Checking for server updates..."
            showDialog.value = false // Close the dialog immediately
            scope.launch {
                // Branch order matters. A true result wins first. Otherwise updateInfo's hasUpdate
                // separates "newer version exists" from a failed check, and only then is the
                // manager's error message (or the fallback) shown.
                val upToDate = licenseManager.checkForUpdates().getOrNull()?.hasUpdate == false
                // For example, a successful check with hasUpdate false makes upToDate true. A
                // failed check makes getOrNull return null, and null == false is false, so control
                // falls through to the updateInfo branch.
                if (upToDate) {
                    statusMessage.value = "Success! Your app is running the latest version."
                } else if (licenseManager.updateInfo.value?.hasUpdate == true) {
                    // This branch reads the manager's stored updateInfo, not the result above. It
                    // is also taken after a failed check if an earlier check had already stored an
                    // update.
                    statusMessage.value = "Update found! See the red banner to download."
                } else {
                    // Reached when the check did not report up to date and no stored update info
                    // says an update exists.
                    statusMessage.value = licenseManager.statusMessage.value ?: "Failed to check updates."
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = RadarGreen, contentColor = DeepVoid),
    ) {
        Text("Check for Updates", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }
}

/*
 * Opens the product landing page in web browser using Context intent.
 */
@Composable
fun ProductButton(context: Context) {
    // The page address is a constant inside the click lambda, so each tap builds a fresh
    // ACTION_VIEW intent for it and starts it from the context passed in.
    Button(
        onClick = {
            val url = "https://vendor.example/apps_suite/product.php?slug=product"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = StealthPurple, contentColor = TextPrimary),
    ) {
        Text("Visit Product Page", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }
}

/*
 * Opens the portal login page in web browser using Context intent.
 */
@Composable
fun PortalButton(context: Context) {
    // Same pattern as ProductButton, aimed at the portal page instead.
    Button(
        onClick = {
            val url = "https://vendor.example/apps_suite/portal.php"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = CyberBlue, contentColor = DeepVoid),
    ) {
        Text("Who am I / Open Portal", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }
}

/*
 * Asks for confirmation before the license is de-activated.
 */
@Composable
fun DeactivateLicenseButton(showDeactivateConfirm: MutableState<Boolean>) {
    // Setting this flag opens DeactivateConfirmDialog, which reads the same state. Nothing is
    // de-activated here.
    Button(
        onClick = { showDeactivateConfirm.value = true }
    ) {
        // LicenseActionButtons shows the same label on the confirming button, and only that one
        // starts de-registration.
        Text("De-activate License", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }
}

/*
 * Confirmation dialog for de-activating the license; dismissing it only closes it.
 */
@Composable
fun DeactivateConfirmDialog(
    licenseManager: LicenseManager,
    scope: CoroutineScope,
    statusMessage: MutableState<String?>,
    isActivating: MutableState<Boolean>,
    showDeactivateConfirm: MutableState<Boolean>
) {
    // Visibility is driven by showDeactivateConfirm. Every path out (outside tap, back, dismiss,
    // confirm) sets it to false.
    AlertDialog(
        onDismissRequest = { showDeactivateConfirm.value = false },
        confirmButton = {
            LicenseActionButtons(licenseManager, scope, statusMessage, isActivating, showDeactivateConfirm)
        },
        dismissButton = { DismissButton(showDeactivateConfirm) }
    )
}

/*
 * Closes the confirmation and de-registers the license in the background.
 */
@Composable
fun LicenseActionButtons(
    licenseManager: LicenseManager,
    scope: CoroutineScope,
    statusMessage: MutableState<String?>,
    isActivating: MutableState<Boolean>,
    showDeactivateConfirm: MutableState<Boolean>
) {
    // The confirmation closes before the coroutine starts, so the dialog is already gone while
    // deactivateDevice runs. Progress shows only through isActivating.
    Button(
        onClick = {
            showDeactivateConfirm.value = false
            scope.launch {
                // Reuses the activation flag, so during de-registration the key field is disabled
                // and the activate button shows the spinner.
                isActivating.value = true
                licenseManager.deactivateDevice()
                // Cleared once deactivateDevice returns, which re-enables the key field so a new
                // key can be entered.
                isActivating.value = false
                // This message is set once deactivateDevice() returns, whatever that call did.
                statusMessage.value = "License successfully de-registered."
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = ThreatRed),
    ) {
        // The icon sits beside a text label, so it is decorative and has no content description.
        // The 4dp spacer separates it from the text within the button's row.
        Icon(imageVector = Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("De-activate License", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }
}

/*
 * Closes the confirmation without changing the license.
 */
@Composable
fun DismissButton(showDialog: MutableState<Boolean>) {
    // The parameter is named showDialog, but DeactivateConfirmDialog passes its
    // showDeactivateConfirm state here.
    OutlinedButton(
        onClick = { showDialog.value = false }
    ) {
        Text("Close / Dismiss", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }
}
