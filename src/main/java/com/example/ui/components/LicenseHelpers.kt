/*
 * Private building blocks for the license screens, covering three jobs. A composable lists an
 * update's download size, system needs and feature notes. A function launches the update download
 * link and then closes its dialog. One-line setters and getters wrap Compose state holders. Each
 * setter writes the given string straight into a MutableState, so every composable reading that
 * state recomposes. Each getter returns the current value of a read-only State. Everything is
 * private at top level, so only code in this same file can call these functions.
 */
package com.example.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.AppUpdateInfo
import com.example.license.LicenseState
import com.example.license.TrialState
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// ─── Update Details ──────────────────────────────────────────────────

@Composable
private fun AppUpdateDetails(info: AppUpdateInfo) {
    // Each row is emitted only when its field has text. An update whose three fields are all blank
    // therefore renders an empty padded column with no text in it.
    Column(
        modifier = Modifier.padding(12.dp),
    ) {
        // A blank size is skipped entirely, so the dialog never shows a label with an empty value;
        // the same applies to the system line below.
        if (info.fileSize.isNotBlank()) {
            // The size string is shown exactly as supplied, with no unit or number formatting
            // added here. The small 11 sp font matches the system line so the two read as one
            // group.
            Text("\uD83D\uDCE6 Download Size: ${info.fileSize}", style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp))
        }
        if (info.minRequirements.isNotBlank()) {
            Text("\u2699\uFE0F System: ${info.minRequirements}", style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp))
        }
        // The heading and both spacers sit inside this check, so no "What's New" header appears
        // when the feature text is blank.
        if (info.features.isNotBlank()) {
            // This 6 dp gap separates the heading from the size and system lines above it. It is
            // still drawn when both of those lines were skipped.
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "What's New:",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.5.sp,
                    fontFamily = FontFamily.Monospace,
                ),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The feature notes are one Text block, so any line breaks inside the string become
            // separate lines. The 16 sp line height spaces them out evenly.
            Text(info.features, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp, lineHeight = 16.sp))
        }
    }
}

// ─── Helpers ─────────────────────────────────────────────────────────

// Opens the download page (falling back to the latest build) and closes the dialog.
private fun openUpdateLink(info: AppUpdateInfo, context: Context, onDismiss: () -> Unit) {
    // ifBlank also treats whitespace-only URLs as missing and uses the fixed latest-build page
    // instead.
    val url = info.downloadUrl.ifBlank {
        "https://downloads.example/apps_suite/product.php?slug=app&download=latest"
    }
    // Uri.parse does not validate the address, so a malformed URL still reaches startActivity. The
    // system then decides whether any installed app can handle it.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // If no app can open the link, the launch throws ActivityNotFoundException, caught here;
    // onDismiss is not reached and the dialog stays open.
    try {
        // The launch goes through the caller's context. A context that is not an Activity can make
        // the platform demand a new-task flag, and no flag is set on this intent.
        context.startActivity(intent)
        // Because onDismiss comes after startActivity, the dialog closes only once the launch call
        // has returned without throwing.
        onDismiss()
    } catch (ignore: ActivityNotFoundException) {}
}

// ─── State helpers ───────────────────────────────────────────────────

// Handshake
private fun handshakeInputChanged(state: MutableState<String>, s: String) { state.value = s }

// Lockout flow
private fun lockoutInputChanged(state: MutableState<String>, s: String) { state.value = s }
/**
 * These setters store the text exactly as typed, with no trimming or validation, so blank or
 * repeated input passes through unchanged.
 */
private fun lockoutFieldChanged(state: MutableState<String>, s: String) { state.value = s }
/**
 * This setter does the same pass-through write as the ones above, for the code field of the
 * lockout flow.
 */
private fun lockoutCodeChanged(state: MutableState<String>, s: String) { state.value = s }

// Helpers to read state values
private fun licenseStateOf(state: State<LicenseState>): LicenseState = state.value
/**
 * Reading state.value while composing subscribes the caller. A composable that uses these getters
 * recomposes whenever the underlying value changes.
 */
private fun trialStateOf(state: State<TrialState>): TrialState = state.value
/**
 * The Boolean flag is returned as is. No default is applied, because a State<Boolean> always holds
 * a value.
 */
private fun flagOf(state: State<Boolean>): Boolean = state.value

// License management
private fun licenseKeyChanged(state: MutableState<String>, s: String) { state.value = s }
/**
 * Both license setters replace the previous text in full. Under the default structural-equality
 * policy, writing text equal to the current value causes no recomposition.
 */
private fun licenseFieldChanged(state: MutableState<String>, s: String) { state.value = s }
