/*
 * Runs a one-button trial activation through LicenseManager.checkTrial and reports failures
 * inline, while the caller-supplied onSkip leaves without activating. Two pieces of local state
 * tie the layout together: isLoading disables the activate button and swaps its label for a
 * spinner, and errorMessage adds a red line above the buttons. There is no success callback. On
 * success the coroutine only clears loading and leaves the error null, so the screen itself stays
 * as it is.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.LicenseManager
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed
import kotlinx.coroutines.launch

// Setup screen shown before the first activation: a scrollable column with the wifi badge,
// the title and description, the device credential, an optional error line, and the
// activate and skip buttons.
@Composable
fun InitialHandshakeScreen(
    licenseManager: LicenseManager,
    onSkip: () -> Unit
) {
    // This scope is tied to this composition; work launched from it is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // These use remember, not rememberSaveable, so both reset to their defaults after a
    // configuration change.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // True while a checkTrial call is in flight. It is set in the click handler and cleared inside
    // the coroutine, and it is the only guard against repeat taps.
    var isLoading by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Vertical scroll keeps both buttons reachable on short screens or with large font
        // scaling.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // A 64dp circle whose 12%-alpha neonCyan fill and 1.5dp ring share CircleShape, so
            // both follow the same round outline around the 32dp icon.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(neonCyan.copy(alpha = 0.12f), CircleShape)
                    .border(1.5.dp, neonCyan, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon is decorative, so it has no content description; the title text below
                // carries the meaning.
                Icon(
                    Icons.Default.Wifi,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = neonCyan
                )
            }
            // Spacing between the header pieces steps down from 16dp after the badge to 10dp after
            // the title and 12dp before the credential box.
            Spacer(Modifier.height(16.dp))

            Text(
                text = "ONE-TIME SETUP REQUIRED",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = textPrimary,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                ),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))

            Text(
                text = "Connect once to start your 7-day free trial. Afterwards, Ghost Sweep works 100% offline with zero cloud telemetry!",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                ),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))

            // Binding Credentials snippet
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = surfaceElevated,
                border = BorderStroke(1.dp, surfaceBorder)
            ) {
                // The credential Surface has no width modifier, so it wraps its content and its
                // width follows the length of the device ID, centred by the parent column.
                Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("ATTACHED DEVICE CREDENTIAL", style = MaterialTheme.typography.labelSmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace, fontSize = 8.5.sp))
                    // Read on every composition and shown in full, wrapping onto extra lines if
                    // needed, unlike DeviceIdRow, which cuts it to one line.
                    Text(licenseManager.deviceId, style = MaterialTheme.typography.bodyMedium.copy(color = neonCyan, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 12.sp))
                }
            }

            if (errorMessage != null) {
                // The spacer sits inside the branch so no empty gap is left when there is no
                // error.
                Spacer(Modifier.height(12.dp))
                // errorMessage is a delegated property, so Kotlin cannot smart-cast it after the
                // null check. The !! relies on the value staying unchanged between the check and
                // this read in the same composition pass.
                Text(
                    text = errorMessage!!,
                    style = MaterialTheme.typography.bodySmall.copy(color = threatRed, fontSize = 11.5.sp),
                    textAlign = TextAlign.Center
                )
            }
            // The 20dp gap before the buttons is always present, whether or not the error line was
            // added above it.
            Spacer(Modifier.height(20.dp))

            // The flag is set before the coroutine starts, so the button is disabled at once and a
            // second tap cannot launch another trial request while one is pending. The old error
            // is cleared so it does not show during the new attempt.
            Button(
                onClick = {
                    isLoading = true
                    errorMessage = null
                    scope.launch {
                        // rememberCoroutineScope runs on the main-thread dispatcher, so once
                        // checkTrial returns, the state writes below happen on the UI thread and
                        // trigger recomposition directly.
                        val res = licenseManager.checkTrial()
                        // Loading is cleared when checkTrial returns, success or not, so the
                        // label comes back. Only a trial that does not run sets a message; when it
                        // runs the error stays null.
                        isLoading = false
                        if (!res.isTrialActive) {
                            // Only a failed result writes here. A failure after an earlier failure
                            // therefore replaces the old text, which the click handler had already
                            // cleared while the request was pending.
                            errorMessage = res.message
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = deepVoid)
            ) {
                // The 20dp spinner replaces the label while loading so the button keeps its size.
                if (isLoading) {
                    // The spinner is given an explicit deepVoid colour instead of inheriting the
                    // content colour. It keeps that colour while the button is disabled and its
                    // content colour switches to the disabled variant.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = deepVoid,
                        strokeWidth = 2.5.dp
                    )
                } else {
                    Text("ACTIVATE FREE TRIAL", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Black)
                }
            }

            Spacer(Modifier.height(10.dp))

            // Skip calls only onSkip and never touches licenseManager. It stays enabled even while
            // activation is loading.
            OutlinedButton(
                onClick = onSkip,
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, neonCyan.copy(alpha = 0.5f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = neonCyan)
            ) {
                Text("SKIP (FREE TRIAL)", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            }
        }
    }
}
