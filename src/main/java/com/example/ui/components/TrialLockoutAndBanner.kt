/*
 * Provides two licensing composables: a full-screen page shown after the trial ends, and a thin
 * clickable banner that counts down the trial days. The lockout page offers links to the plans and
 * purchase pages, plus a key field that activates through a LicenseManager the page creates
 * itself. It keeps the typed key, an activating flag, and error and status messages in remembered
 * state. The activate button clears both messages, runs activateLicense in a coroutine scope tied
 * to the page, and puts either the Result's value or its error message into one of the two message
 * lines. The banner only forwards taps to its callback.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.LicenseManager
import com.example.ui.theme.TextTertiary
import com.example.ui.theme.cyberBlue
import com.example.ui.theme.deepVoid
import com.example.ui.theme.hotMagenta
import com.example.ui.theme.neonCyan
import com.example.ui.theme.radarGreen
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.textPrimary
import com.example.ui.theme.warningAmber
import kotlinx.coroutines.launch

/**
 * This is a full-screen block shown after the trial ends. Activation feedback appears only through
 * the error and status lines inside this screen.
 */
@Composable
fun TrialExpiredLockoutScreen(onActivated: () -> Unit) {
    // The context is used both to build the LicenseManager and to start the browser intents from
    // the purchase buttons.
    val context = LocalContext.current
    // This scope is cancelled when the page leaves composition, and that also cancels any
    // activation still running.
    val scope = rememberCoroutineScope()
    // The manager is remembered, so one instance lives for the whole time this screen is composed
    // instead of one per recomposition.
    val manager = remember { LicenseManager(context) }
    
    // These values use plain remember, so they reset to empty or null whenever this screen leaves
    // composition.
    val licenseKey = remember { mutableStateOf("") }
    // The activating flag drives two things: the button's enabled check and the spinner content
    // inside the button.
    val activating = remember { mutableStateOf(false) }
    // This holds the failure's message from the last attempt. Null hides the error line.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // This holds the value from a successful Result, shown in bold green.
    val statusMessage = remember { mutableStateOf<String?>(null) }

    // fillMaxSize with the deepVoid background covers the whole area. Arrangement.Center stacks
    // the sections around the vertical middle.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top Title / Warning
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(hotMagenta.copy(alpha = 0.12f))
                .border(1.dp, hotMagenta.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            // The badge uses hotMagenta at full strength for the text, at 60% for the border, and
            // at 12% for the fill, which gives a tinted pill.
            Text(
                text = "TRIAL PERIOD EXPIRED",
                color = hotMagenta,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.sp
                )
            )
        }

        // The fixed spacers here set the gaps between the badge, the headline and the explanation.
        Spacer(Modifier.height(16.dp))

        // The headline uses headlineMedium ExtraBold, the largest text on the page.
        Text(
            text = "200% Pro Keys Required",
            style = MaterialTheme.typography.headlineMedium.copy(
                color = textPrimary,
                fontWeight = FontWeight.ExtraBold
            )
        )

        Spacer(Modifier.height(4.dp))

        // The explanation is centered and padded 12 dp on each side, so it wraps inside the page
        // margins.
        Text(
            text = "Your 3-day trial has finished. To resume high-precision staking, demarcation, and drafting, please purchase and activate a lifetime license key.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
            color = cyberBlue,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
        )

        // This 24 dp gap separates the heading block from the purchase card.
        Spacer(Modifier.height(24.dp))

        // Purchase Hub Section
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceDark)
                .border(1.dp, cyberBlue.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                .padding(16.dp)
        ) {
            // The purchase card is a rounded surfaceDark panel with a faint cyberBlue border. This
            // is its title line.
            Text(
                text = "Online Purchase Options",
                style = MaterialTheme.typography.labelMedium.copy(
                    color = neonCyan,
                    fontWeight = FontWeight.Bold
                )
            )
            // This 8 dp gap separates the card title from its description.
            Spacer(Modifier.height(8.dp))
            // The description uses an 18 sp line height and 90% alpha text, so the paragraph reads
            // a little softer than the title.
            Text(
                text = "Visit our secure Example Maps portal page. Choose your plan (Starter, Pro, or Elite Commercial) and pay online. Upon successful payment, your key is generated automatically.",
                style = MaterialTheme.typography.bodySmall,
                color = textPrimary.copy(alpha = 0.9f),
                lineHeight = 18.sp
            )
            
            // This 12 dp gap separates the description from the row of buttons.
            Spacer(Modifier.height(12.dp))
            
            // The left button is flat with no elevation. The right one has a 2 dp elevation and an
            // amber fill, which makes it the primary action.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Opens the plans page through ACTION_VIEW, so the system chooses which app
                // handles the link.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://store.example/apps_suite/product.php?slug=sample-app")
                            )
                        )
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = deepVoid, contentColor = neonCyan),
                    elevation = ButtonDefaults.buttonElevation(0.dp)
                ) {
                    // The icon is 15 dp with a 6 dp gap before the label, the same layout as the
                    // Purchase Now button.
                    Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    // The label uses labelSmall in bold so it fits in a half-width button.
                    Text(text = "View Plans", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                }

                // Both buttons use weight 1f, so they split the row width equally after the 12dp
                // gap.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/apps_suite/portal.php"))
                        )
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = warningAmber, contentColor = deepVoid),
                    elevation = ButtonDefaults.buttonElevation(2.dp)
                ) {
                    // The OpenInNew icon marks this button as leaving the app for a web page.
                    Icon(Icons.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    // ExtraBold sets this label apart from the bold View Plans label.
                    Text(text = "Purchase Now", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold)
                }
            }
        }

        // This 24 dp gap separates the purchase card from the activation section.
        Spacer(Modifier.height(24.dp))

        // Activation Section
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            // The activation column uses spacedBy(12.dp), so the prompt, field, messages and
            // button are evenly spaced whether or not a message is shown.
            Text(
                text = "Have a spatial token from Example Maps? Enter it below:",
                style = MaterialTheme.typography.labelSmall,
                color = cyberBlue,
                fontWeight = FontWeight.Medium
            )

            // Every edit is upper-cased, so the stored key always matches the upper-case
            // placeholder format. Length and dashes are not checked here.
            OutlinedTextField(
                value = licenseKey.value,
                onValueChange = { licenseKey.value = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("EXM-XXXX-XXXX-XXXX-XXXX", fontFamily = FontFamily.Monospace, color = TextTertiary) },
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = neonCyan,
                    unfocusedTextColor = textPrimary,
                    cursorColor = neonCyan,
                    focusedBorderColor = neonCyan,
                    unfocusedBorderColor = cyberBlue
                ),
                leadingIcon = { Icon(Icons.Filled.Key, contentDescription = null, tint = warningAmber) }
            )

            // The message is read as non-null here because of the null check just above. Only one
            // of the two messages is set by a single activation attempt.
            if (errorMessage.value != null) {
                // The error uses hotMagenta, the page's warning color, and is centered across the
                // full width.
                Text(
                    text = errorMessage.value!!,
                    color = hotMagenta,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // The success line is drawn in bold radarGreen, so it reads as a confirmation rather
            // than a warning.
            if (statusMessage.value != null) {
                Text(
                    text = statusMessage.value!!,
                    color = radarGreen,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Both messages are cleared before the coroutine starts, so text from an earlier
            // attempt never sits beside the spinner. The enabled check below blocks double taps
            // while a request is running. It also blocks keys that are empty or only spaces.
            Button(
                onClick = {
                    activating.value = true
                    errorMessage.value = null
                    statusMessage.value = null
                    scope.launch {
                        // The key is trimmed before it is sent, so stray spaces around a pasted
                        // key never reach the manager. It has already been upper-cased as it was
                        // typed.
                        val result = manager.activateLicense(licenseKey.value.trim())
                        // The spinner flag is cleared before the result is examined, so the button
                        // becomes usable again whether activation succeeded or failed.
                        activating.value = false
                        // onSuccess and onFailure each return the same Result, so this chain runs
                        // exactly one branch. If the failure has no message, errorMessage stays
                        // null and no line is shown.
                        result
                            .onSuccess { statusMessage.value = it }
                            .onFailure { errorMessage.value = it.message }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !activating.value && licenseKey.value.trim().isNotEmpty(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = deepVoid),
                elevation = ButtonDefaults.buttonElevation(4.dp)
            ) {
                // While activating, the label becomes a spinner plus text. The button is also
                // disabled then, so this state cannot be tapped.
                if (activating.value) {
                    // The spinner uses deepVoid, the button's content color, so it shows on the
                    // neonCyan fill.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = deepVoid,
                        strokeWidth = 2.dp
                    )
                    // This 8 dp spacer separates the spinner from its text.
                    Spacer(Modifier.width(8.dp))
                    // This text replaces the idle label until activating is set back to false.
                    Text(
                        text = "Activating License...",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                    )
                } else {
                    // This is the idle label, shown whether or not the button is enabled.
                    Text(
                        text = "Activate License",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        }
        
        // This 16 dp gap separates the activation section from the footer.
        Spacer(Modifier.height(16.dp))

        // The footer is static text in the tertiary color, the least prominent text on the page.
        Text(
            text = "© 2026 Example Maps App Suite",
            color = TextTertiary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * The whole banner is one click target that calls onOpenLicense. daysRemaining is inserted
 * unchanged, with no range check. For example, 3 gives "TRIAL: 3 DAYS REMAINING (100% OFFLINE)".
 */
@Composable
fun TrialActiveBanner(daysRemaining: Int, onOpenLicense: () -> Unit) {
    // The amber fill at 12% alpha and the border at 40% alpha make a tinted strip that stands out
    // from the content around it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenLicense() },
        color = warningAmber.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, warningAmber.copy(alpha = 0.4f))
    ) {
        // SpaceBetween pushes the activate label to the right end, whatever the length of the
        // trial text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets this side shrink, so a long trial label is ellipsized rather than
            // pushing the activate label out of the row.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                // The timer icon uses the same amber as the text beside it.
                Icon(
                    imageVector = Icons.Filled.Timer,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = warningAmber
                )
                // This 6 dp gap separates the icon from the trial text.
                Spacer(Modifier.width(6.dp))
                // This is limited to one line with an ellipsis, because the banner is meant to
                // stay a single thin row at a 10sp size.
                Text(
                    text = "TRIAL: $daysRemaining DAYS REMAINING (100% OFFLINE)",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = warningAmber,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 10.sp
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // This 8 dp gap keeps the ellipsized trial text from touching the activate label.
            Spacer(Modifier.width(8.dp))
            
            // softWrap is false and maxLines is 1, so this label always keeps its full width on
            // one line. The left side is the part that gets truncated.
            Text(
                text = "ACTIVATE ➔",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = neonCyan,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp
                ),
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
