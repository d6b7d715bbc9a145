/*
 * Shows a full-screen lockout dialog that the user cannot dismiss. It lets the user send a license
 * key to LicenseManager.activateLicense or open a monthly or yearly subscription page in a
 * browser. The file also defines LicenseStatusBadge, a small card showing the active tier and
 * license status. While shown, the lockout copies licenseManager.trialState into local state every
 * second. Activation runs in a coroutine bound to the composable. Three local flags, activating,
 * error and success, decide whether the button is enabled, what it shows, and which message line
 * appears. The badge reads status and tier once and maps each tier to an icon color and a label
 * color.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.license.LicenseManager
import com.example.license.LicenseStatus
import com.example.license.LicenseTier
import com.example.ui.theme.DeepVoid
import com.example.ui.theme.NeonCyan
import com.example.ui.theme.RadarGreen
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.SurfaceDark
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.ThreatRed
import com.example.ui.theme.WarningAmber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen lockout shown when the trial has ended. It cannot be dismissed by the user and stays
 * up until the caller stops composing it; the only actions offered are activating a key or opening
 * a subscription page.
 */
@Composable
fun TrialExpiredLockoutScreen(
    licenseManager: LicenseManager
) {
    // The context is captured here because the subscribe click handlers need it to call
    // startActivity outside of composition.
    val context = LocalContext.current
    
    // Trial usage status, refreshed every second
    var trialStatus by remember { mutableStateOf(licenseManager.trialState.value) }
    
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled,
    // together with its delay, when it leaves. It reloads the local trial status every 1000 ms for
    // as long as the screen is shown.
    LaunchedEffect(Unit) {
        // Nothing inside the loop ends it. Only cancellation of the effect stops it, and that
        // happens at the delay suspension point.
        while (true) {
            // mutableStateOf compares values structurally by default, so writing an equal trial
            // state each second does not trigger recomposition.
            trialStatus = licenseManager.trialState.value
            // Because of this interval, a change in trialState can take up to one second to appear
            // in trialStatus.
            delay(1000)
        }
    }

    // License activation state
    var licenseKeyInput by remember { mutableStateOf("") }
    // These flags belong to this composition only and reset to their initial values if the screen
    // is removed and shown again.
    var isActivating by remember { mutableStateOf(false) }
    // This holds the failure message from the last activation attempt. Null hides the error line
    // completely, including its spacer.
    var activateError by remember { mutableStateOf<String?>(null) }
    // This holds the value carried by a successful Result. It is shown in green under the key
    // field until the next attempt clears it.
    var activateSuccess by remember { mutableStateOf<String?>(null) }
    // Tied to this composable's lifetime, so an activation call still in flight is cancelled if
    // the lockout screen leaves composition.
    val scope = rememberCoroutineScope()

    // An empty onDismissRequest plus both dismiss flags set to false block back-press and
    // outside-tap dismissal. usePlatformDefaultWidth = false lets the card use the full width
    // instead of the platform dialog width.
    Dialog(
        onDismissRequest = { /* disable dismiss */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // The status and navigation bar paddings keep the card clear of the system bars, since the
        // dialog no longer uses the platform's default window sizing.
        Card(
            colors = CardDefaults.cardColors(containerColor = SurfaceDark),
            border = BorderStroke(1.5.dp, ThreatRed),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .navigationBarsPadding()
                .statusBarsPadding()
        ) {
            // Scrollable so the activate and subscribe buttons stay reachable on short screens or
            // when the keyboard is open.
            Column(
                modifier = Modifier
                    .padding(22.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header Title & Icon
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(ThreatRed.copy(alpha = 0.15f), CircleShape)
                        .border(1.5.dp, ThreatRed, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The lock icon has no content description, so accessibility services skip it
                    // and read the title text below instead.
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        tint = ThreatRed,
                        modifier = Modifier.size(32.dp)
                    )
                }
                
                // These fixed spacers set the vertical rhythm of the card: 14 dp under the icon, 8
                // dp under the title, and 16 dp before the field.
                Spacer(Modifier.height(14.dp))
                
                // The title is red and monospaced to match the red card border and the lock badge
                // above it.
                Text(
                    text = "TRIAL PERIOD EXPIRED",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        color = ThreatRed,
                        letterSpacing = 1.sp
                    ),
                    textAlign = TextAlign.Center
                )
                
                Spacer(Modifier.height(8.dp))
                
                // The explanatory copy is centered and sized at 12 sp with a 17 sp line height, so
                // it wraps evenly in the narrow card.
                Text(
                    text = "Your free hardware trial has ended. Enter your License Key below to unlock full TSCM bug sweeping, RF radar, and optical detection features.",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = TextSecondary,
                        lineHeight = 17.sp,
                        fontSize = 12.sp
                    ),
                    textAlign = TextAlign.Center
                )
                
                // This 16 dp gap separates the explanation from the key field. It stays the same
                // whether or not a message is shown below the field.
                Spacer(Modifier.height(16.dp))
                
                // License Activation Text Field
                OutlinedTextField(
                    value = licenseKeyInput,
                    onValueChange = {
                        licenseKeyInput = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        color = TextPrimary
                    ),
                    label = { Text("LICENSE KEY FORMAT: SNT-XXXX-XXXX") },
                    placeholder = { Text("SNT-HARDWARE-XXXX-XXXX") },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = null,
                            tint = WarningAmber,
                            modifier = Modifier.size(18.dp)
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = WarningAmber,
                        unfocusedBorderColor = SurfaceBorder,
                        focusedLabelColor = WarningAmber,
                        unfocusedLabelColor = TextSecondary,
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary
                    )
                )
                
                // A delegated state property cannot be smart-cast, so the value is asserted
                // non-null again after this check.
                if (activateError != null) {
                    // The spacer sits inside the condition, so when there is no error the field is
                    // followed directly by the 16 dp gap before the button.
                    Spacer(Modifier.height(8.dp))
                    // The error is red and 11 sp, smaller than the body copy, so it reads as a
                    // note attached to the field.
                    Text(
                        text = activateError!!,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = ThreatRed,
                            fontSize = 11.sp
                        ),
                        textAlign = TextAlign.Center
                    )
                }
                
                // Only one of the success and error messages is set after an attempt, because both
                // are cleared before each new activation.
                if (activateSuccess != null) {
                    // As with the error line, this spacer exists only while a success message is
                    // set.
                    Spacer(Modifier.height(8.dp))
                    // The success text is colored RadarGreen so it differs from the red error line
                    // at the same spot.
                    Text(
                        text = activateSuccess!!,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = RadarGreen,
                            fontSize = 11.sp
                        ),
                        textAlign = TextAlign.Center
                    )
                }
                
                // This is the fixed gap between the field, or any message line, and the activate
                // button.
                Spacer(Modifier.height(16.dp))
                
                // Activate Button
                Button(
                    onClick = {
                        isActivating = true
                        activateError = null
                        activateSuccess = null
                        scope.launch {
                            // The raw input is passed unchanged, with no trimming or format check.
                            // The only guard is the enabled condition below, which rejects blank
                            // input.
                            val result = licenseManager.activateLicense(licenseKeyInput)
                            // This runs once activateLicense returns, whatever the outcome. That
                            // re-enables the button and swaps the spinner back to the label.
                            isActivating = false
                            // Success is read from the returned Result: its message, or the
                            // failure's message as the error.
                            if (result.isSuccess) {
                                // On success, the Result's value becomes the green message.
                                activateSuccess = result.getOrNull()
                            } else {
                                // If the failure carries no message, activateError stays null. In
                                // that case no error line appears, and only the spinner goes away.
                                activateError = result.exceptionOrNull()?.message
                            }
                        }
                    },
                    enabled = !isActivating && licenseKeyInput.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WarningAmber,
                        contentColor = DeepVoid
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // While a request is running, the button shows a spinner and is disabled
                    // through the enabled condition.
                    if (isActivating) {
                        // The spinner uses DeepVoid, the button's content color, so it stays
                        // visible on the amber fill. At 18 dp it fits the button's height.
                        CircularProgressIndicator(
                            color = DeepVoid,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(18.dp)
                        )
                        // The 8 dp spacer keeps the spinner from touching the VERIFYING text.
                        Spacer(Modifier.width(8.dp))
                        // This label replaces the normal text for as long as isActivating is true.
                        Text(
                            text = "VERIFYING...",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    } else {
                        // This is the idle label, shown whenever no activation is running. It
                        // appears whether or not the button is enabled.
                        Text(
                            text = "ACTIVATE PROFESSIONAL ACCESS",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
                
                // This 10 dp gap separates the primary activate action from the row of
                // subscription buttons.
                Spacer(Modifier.height(10.dp))
                
                // Buy / Subscription options
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Purchase monthly
                    OutlinedButton(
                        onClick = {
                            try {
                                // ACTION_VIEW on an https URI hands off to whatever app handles
                                // web links.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/subscribe-monthly"))
                                // startActivity throws if no app can handle the intent. The catch
                                // keeps that from crashing the lockout screen; the click then does
                                // nothing visible.
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // The failure is only printed to the log, and no message state is
                                // set for it.
                                e.printStackTrace()
                            }
                        },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = NeonCyan),
                        border = BorderStroke(1.dp, NeonCyan.copy(alpha = 0.5f)),
                        modifier = Modifier.weight(1f)
                    ) {
                        // Each button in the row has weight 1f, so the two share the width
                        // equally. The labels use 10 sp to fit inside half-width buttons.
                        Text(
                            text = "SUBSCRIBE MONTHLY",
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    
                    // Purchase yearly
                    OutlinedButton(
                        onClick = {
                            try {
                                // This works the same way as the monthly button but opens the
                                // yearly page.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/subscribe-yearly"))
                                // The yearly page is opened the same way, inside the same catch.
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // As with the monthly button, a failure to start the browser is
                                // only printed.
                                e.printStackTrace()
                            }
                        },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TextSecondary),
                        border = BorderStroke(1.dp, SurfaceBorder),
                        modifier = Modifier.weight(1f)
                    ) {
                        // The yearly button uses secondary text and border colors, so the monthly
                        // button is the more prominent of the two.
                        Text(
                            text = "SUBSCRIBE YEARLY",
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }
        }
    }
}
// ── License Status Badge ──────────────────────────────────────────────────────

@Composable
fun LicenseStatusBadge(licenseManager: LicenseManager) {
    // Both values are read once, when the badge enters composition, because remember has no keys.
    // A later activation or expiry is not reflected until the badge is composed anew.
    val status = remember { licenseManager.getStatus() }
    // Status and tier come from two separate manager calls. The tier decides the icon and colors,
    // and the status decides the second text line.
    val tier   = remember { licenseManager.getActiveTier() }

    // The card fills the available width. Its single row holds a 16 dp icon and a text column that
    // takes the rest of the space.
    Card(
        colors = CardDefaults.cardColors(containerColor = SurfaceDark),
        border = BorderStroke(1.dp, SurfaceBorder),
        shape  = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the ENTERPRISE and PROFESSIONAL tiers get the verified icon; STARTER and FREE
            // show the person icon.
            Icon(
                imageVector = if (tier == LicenseTier.ENTERPRISE ||
                                  tier == LicenseTier.PROFESSIONAL)
                                  Icons.Default.VerifiedUser else Icons.Default.Person,
                contentDescription = null,
                tint = when (tier) {
                    // This when is used as a value, so it must cover every LicenseTier. Adding a
                    // tier means adding a branch here and in the label color below.
                    LicenseTier.ENTERPRISE -> WarningAmber
                    // The icon tint and the label color below use the same tier mapping, so the
                    // icon and the plan name always share a color.
                    LicenseTier.PROFESSIONAL -> NeonCyan
                    // STARTER uses the same green that success messages use elsewhere on this
                    // screen.
                    LicenseTier.STARTER -> RadarGreen
                    // FREE uses the muted secondary text color, the same one used for the status
                    // details.
                    LicenseTier.FREE -> TextSecondary
                },
                modifier = Modifier.size(16.dp)
            )

            // weight(1f) lets the text column take the space left after the icon, so long holder
            // names wrap inside the card.
            Column(modifier = Modifier.weight(1f)) {
                // The first line is the tier's label followed by " Plan", in the tier's color.
                Text(
                    text = "${tier.label} Plan",
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = when (tier) {
                            // This mapping repeats the tint mapping above, so a change to one
                            // tier's color has to be made in both places.
                            LicenseTier.ENTERPRISE -> WarningAmber
                            LicenseTier.PROFESSIONAL -> NeonCyan
                            LicenseTier.STARTER -> RadarGreen
                            LicenseTier.FREE -> TextSecondary
                        },
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                )
                // status is a local val, so each type check smart-casts it. That makes fields such
                // as daysLeft and holderName readable inside the branches.
                when (status) {
                    is LicenseStatus.Active -> {
                        // Int.MAX_VALUE days is treated as having no end date. Any smaller value
                        // is shown as a day count, for example "30d remaining • Jane".
                        if (status.daysLeft < Int.MAX_VALUE) {
                            // This branch covers time-limited licenses. It shows the day count and
                            // then the holder's name.
                            Text(
                                text = "${status.daysLeft}d remaining • ${status.holderName}",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = TextSecondary, fontSize = 10.sp
                                )
                            )
                        } else {
                            // An unlimited license shows the holder's name with the word Perpetual
                            // instead of a day count.
                            Text("Perpetual License • ${status.holderName}",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = TextSecondary, fontSize = 10.sp))
                        }
                    }
                    is LicenseStatus.Trial -> {
                        // The trial day count is shown as provided, including 0.
                        Text("${status.daysLeft} trial days remaining",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = WarningAmber, fontSize = 10.sp))
                    }
                    is LicenseStatus.GracePeriod -> {
                        // The grace-period line is fixed text in amber, with no day count and no
                        // holder name.
                        Text("⚠ Grace period — renew soon",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = WarningAmber, fontSize = 10.sp))
                    }
                    is LicenseStatus.Expired -> {
                        // Expired is the only status line drawn in red.
                        Text("Expired — upgrade to Pro",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = ThreatRed, fontSize = 10.sp))
                    }
                }
            }
        }
    }
}
