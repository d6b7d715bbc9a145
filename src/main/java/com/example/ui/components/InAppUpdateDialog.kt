/*
 * Renders a full-width modal that shows the offered version next to the installed one, the release
 * notes and two actions. The download action builds a view intent from updateInfo.downloadUrl and
 * hands it to the system, while skip just calls onDismiss. The dialog keeps no state of its own,
 * so the caller controls whether it appears by composing it or not.
 */
package com.example.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.license.AppUpdateInfo
import com.example.license.LicenseConfig
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.radarGreen
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.surfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Shows an available update with its release notes. Every way of closing it ends in onDismiss: a
 * back press, a tap outside, "skip", or a successful download launch.
 */
@Composable
fun InAppUpdateDialog(
    updateInfo: AppUpdateInfo,
    onDismiss: () -> Unit
) {
    // Read from the composition so the download action can start an activity. The remembered
    // lambda captures it, which is why it is one of that lambda's keys.
    val context = LocalContext.current
    // With usePlatformDefaultWidth off, the Surface's fillMaxWidth and its 14dp horizontal padding
    // set the dialog width, not the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The padding is applied before the Surface draws its shape, so the 14dp and 20dp form a
        // gap between the rounded card and the window edges rather than space inside the card.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 20.dp),
            shape = RoundedCornerShape(16.dp),
            color = surfaceDark,
            tonalElevation = 8.dp,
            border = BorderStroke(
                1.5.dp,
                Brush.horizontalGradient(listOf(neonCyan, radarGreen))
            )
        ) {
            // Scrolling keeps both buttons reachable when the release notes are longer than the
            // screen height.
            Column(
                modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Background and border both use CircleShape, so the 15%-alpha fill and the solid
                // 1.5dp ring follow the same outline around the centred 30dp icon.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(radarGreen.copy(alpha = 0.15f), CircleShape)
                        .border(1.5.dp, radarGreen, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is decorative, so it has no content description. The heading below
                    // carries the meaning for accessibility services.
                    Icon(
                        imageVector = Icons.Default.CloudDownload,
                        contentDescription = null,
                        tint = radarGreen,
                        modifier = Modifier.size(30.dp)
                    )
                }

                // Vertical rhythm is set by the spacers alone: 12dp after the badge and after the
                // version line, 18dp before the actions, and 8dp between the two buttons.
                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = "NEW UPDATE AVAILABLE",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = textPrimary,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                )

                // Both numbers are shown as given, for example "Version 2.1.0 (Current: 2.0.3)".
                // Nothing here compares them, so the dialog displays whatever pair it receives.
                Text(
                    text = "Version ${updateInfo.latestVersion} (Current: ${LicenseConfig.APP_VERSION})",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = neonCyan,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp
                    )
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Release Notes section
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = surfaceElevated,
                    border = BorderStroke(1.dp, surfaceBorder),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // fillMaxWidth makes the notes panel span the card even when the notes are
                    // short, so it lines up with the full-width buttons below.
                    Column(modifier = Modifier.padding(12.dp).fillMaxWidth()) {
                        Text(
                            text = "Release Notes:",
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = radarGreen,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                fontSize = 11.sp
                            )
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Shown as plain text with no line limit, so line breaks inside features
                        // are kept and the outer scroll absorbs any length.
                        Text(
                            text = updateInfo.features,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = textSecondary,
                                fontSize = 11.sp,
                                lineHeight = 15.sp
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Keyed on updateInfo, context and onDismiss so the lambda is rebuilt whenever any
                // of them changes. Otherwise a recomposition with a new update would still open
                // the old downloadUrl or call a stale dismiss callback.
                val onDownloadDeploy = remember(updateInfo, context, onDismiss) {
                    {
                        // Open the APK download page in the browser
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downloadUrl))
                        // If no installed app can handle the ACTION_VIEW intent, startActivity
                        // throws ActivityNotFoundException, caught below, and the dialog stays
                        // open because onDismiss is never reached.
                        try {
                            context.startActivity(intent)
                            // The dialog closes only after the browser launch has been requested,
                            // so the user does not come back to the same prompt.
                            onDismiss()
                        } catch (ignore: ActivityNotFoundException) {}
                    }
                }

                // Uses the remembered lambda, so the button receives the same instance across
                // recompositions while its keys are unchanged.
                Button(
                    onClick = onDownloadDeploy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = radarGreen,
                        contentColor = deepVoid
                    )
                ) {
                    Text(text = "DOWNLOAD & DEPLOY APK", style = MaterialTheme.typography.titleSmall.copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold))
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Passes onDismiss straight through, the same callback used for back presses and
                // outside taps, so the caller cannot tell skipping apart from those.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary),
                    border = BorderStroke(1.dp, surfaceBorder)
                ) {
                    Text(text = "SKIP FOR NOW", style = MaterialTheme.typography.titleSmall.copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold))
                }
            }
        }
    }
}
