/*
 * Renders a read-only license status block from two observed states. LicenseState decides every
 * branch through isActivated, while TrialState only supplies daysLeft for the text shown when the
 * license is not activated. The activated branch shows the tier, an optional customer name, the
 * key and the expiry. Otherwise the block shows the offline trial mode and the days left. It emits
 * no events and changes neither state.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.LicenseState
import com.example.license.TrialState
import com.example.ui.theme.NeonCyan
import com.example.ui.theme.RadarGreen
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.WarningAmber

// License status section of the license management dialog: a status badge row
// followed by the license or trial details.
@Composable
fun LicenseStatusSection(
    licenseState: State<LicenseState>,
    trialState: State<TrialState>
) {
    // Reading .value here subscribes this composable to both states, so it recomposes when either
    // changes, and every branch below uses the same snapshot.
    val license = licenseState.value
    // trial is read even when the license is activated, so this composable also recomposes on
    // trial changes that are not shown in that case.
    val trial = trialState.value

    // 12dp of padding. Top arrangement and Start alignment are the Column defaults, written out
    // here.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween across the full width puts the label on the left and the badge on the
        // right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed label. Everything that depends on state is in the badge beside it.
            Text(
                text = "STATUS",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = TextSecondary,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            )

            // The badge background is the text colour at 15% alpha, so green or amber tinting
            // always matches the label inside it.
            Box(
                modifier = Modifier
                    .background(
                        color = if (license.isActivated) RadarGreen.copy(alpha = 0.15f) else WarningAmber.copy(alpha = 0.15f),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                // Activated shows the tier and never the trial count; otherwise daysLeft = 3 reads
                // "TRIAL (3 DAYS LEFT)". The colour here must follow the same isActivated test as
                // the badge background.
                Text(
                    text = if (license.isActivated) "${license.tier} ACTIVE" else "TRIAL (${trial.daysLeft} DAYS LEFT)",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = if (license.isActivated) RadarGreen else WarningAmber,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                )
            }
        }

        // isActivated alone chooses the branch, the same test the badge uses, so the badge and the
        // details below it always describe the same mode.
        if (license.isActivated) {
            // Both branches start with the same 6 dp gap, so the details sit at the same distance
            // below the badge row either way.
            Spacer(modifier = Modifier.height(6.dp))
            
            // A blank customer name drops this line entirely; the key and expiry lines still show.
            if (license.customerName.isNotBlank()) {
                // The name is interpolated exactly as stored, with no trimming.
                Text(
                    text = "Licensed to: ${license.customerName}",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = TextPrimary,
                        fontSize = 11.5.sp
                    )
                )
            }
            
            // The key is interpolated in full through its string form, in monospace and cyan.
            Text(
                text = "Key: ${license.licenseKey}",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = NeonCyan,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            )

            // expiresAt goes through a string template, so it appears in whatever form its
            // toString returns.
            Text(
                text = "Expires: ${license.expiresAt}",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TextSecondary,
                    fontSize = 10.5.sp
                )
            )
        } else {
            // The trial branch opens with the same 6dp gap as the activated branch.
            Spacer(modifier = Modifier.height(6.dp))
            // Fixed mode line. It reads no field of either state.
            Text(
                text = "Mode: 100% Offline Hardware-Bound Trial",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TextPrimary,
                    fontSize = 11.5.sp
                )
            )
            // Uses the same daysLeft value as the badge, so the two counts always agree.
            Text(
                text = "Expires: After ${trial.daysLeft} days from installation",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TextSecondary,
                    fontSize = 10.5.sp
                )
            )
        }
    }
}
