/*
 * Fixed composable lambdas for a dashboard screen: the body of a "session saved" banner, the
 * banner card itself, the body of a room sweep wizard card, and the icon-plus-label bodies of four
 * buttons. Each one is a val built once when the object is initialized, so callers get the same
 * lambda instance on every recomposition instead of a new one. The only link between members is
 * that savedSessionBanner passes savedSessionBannerContent as its Card content. No state is held
 * and no call order is required beyond initialization.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.neonCyan
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.warningAmber

/**
 * ComposableSingletons class (only static singletons for lambdas)
 */
internal object ComposableSingletonsDashboardScreenKt {
    /**
     * The ColumnScope receiver matches the content slot of a Material3 Card, which is where
     * savedSessionBanner uses it.
     */
    val savedSessionBannerContent: @Composable ColumnScope.() -> Unit = @Composable {
      Row(modifier = Modifier.padding(12.dp), verticalAlignment =
          Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
          // The icon is decorative because the text beside it says the same thing, so it has a
          // null content description.
          Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            tint = Color(0xFF00E676)
          )
          Spacer(modifier = Modifier.width(8.dp))
          // Up to two lines are shown before the message is cut off with an ellipsis.
          Text(
            text = "Scan session successfully saved to local Room database.",
            style = MaterialTheme.typography.bodySmall.copy(color = textPrimary),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
          )
        }
    }


    /**
     * Object properties are initialized in source order, so savedSessionBannerContent must stay
     * declared above this val. If it were moved below, it would still be null when this lambda is
     * captured.
     */
    val savedSessionBanner: @Composable LazyItemScope.() -> Unit = @Composable {
      // The border keeps the width of the default outlined card border but replaces its brush with
      // a horizontal gradient. The gradient starts from the same green used for the check icon.
      Card(modifier = Modifier.fillMaxWidth(), colors =
          CardDefaults.cardColors(containerColor = Color(0xFF143022)), border =
          CardDefaults.outlinedCardBorder().copy(
          brush = Brush.horizontalGradient(listOf(Color(0xFF00E676), Color(0xFF00E5FF)))
        ), content = savedSessionBannerContent)
    }


    /**
     * The row places a 42dp icon badge, then a 12dp gap, then a weighted text column.
     */
    val roomSweepWizardCardContent: @Composable ColumnScope.() -> Unit = @Composable {
      Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment =
          Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
          // The circle is filled with neonCyan at 15% alpha and outlined at full strength. The
          // 22dp icon is centered in the 42dp box, which leaves (42 − 22) / 2 = 10dp on each side.
          Box(modifier = Modifier.size(42.dp).background(
            color = neonCyan.copy(alpha = 0.15f),
                        shape = CircleShape
                      ).border(
            width = 1.dp,
            color = neonCyan,
            shape = CircleShape
          ), contentAlignment = Alignment.Center) {
            // This is the only icon here with a content description, so accessibility services
            // announce it.
            Icon(
              imageVector = Icons.Default.TravelExplore,
              contentDescription = "Room Sweep Wizard",
              modifier = Modifier.size(22.dp),
              tint = neonCyan
            )
          }
          Spacer(modifier = Modifier.width(12.dp))
          // weight(1f) gives the column the width left after the badge and spacer, so long titles
          // are cut off with an ellipsis instead of pushing past the row.
          Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start) {
            Text(
              text = "START ROOM SWEEP WIZARD",
              style = MaterialTheme.typography.titleSmall.copy(color = neonCyan, fontSize =
                  13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
              overflow = TextOverflow.Ellipsis,
              maxLines = 1
            )
            // A 2dp gap separates the title from the subtitle.
            Spacer(modifier = Modifier.height(2.dp))
            Text(
              text = "5-step guided physical inspection for Airbnbs, hotels & offices",
              style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize =
                  11.sp, lineHeight = 15.sp),
              overflow = TextOverflow.Ellipsis,
              maxLines = 2
            )
          }
        }
    }


    /**
     * This and the next three vals use a RowScope receiver, which matches the content slot of
     * Material3 buttons. Each lays out as a 15dp icon, a 6dp gap, then a one-line monospace label.
     */
    val savedLogsButtonContent: @Composable RowScope.() -> Unit = @Composable {
      Icon(
        imageVector = Icons.Default.History,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = neonCyan
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(
        text = "Saved Logs",
        color = textPrimary,
        style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
    }


    /**
     * Same layout as savedLogsButtonContent, except the Info icon is tinted warningAmber instead
     * of neonCyan.
     */
    val hardLimitsButtonContent: @Composable RowScope.() -> Unit = @Composable {
      Icon(
        imageVector = Icons.Default.Info,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = warningAmber
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(
        text = "Hard Limits",
        color = textPrimary,
        style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
    }


    val saveSessionButtonContent: @Composable RowScope.() -> Unit = @Composable {
      Icon(
        imageVector = Icons.Default.BookmarkBorder,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = neonCyan
      )
      Spacer(modifier = Modifier.width(6.dp))
      // No overflow is set on this label, so Text uses its default and clips any text past one
      // line instead of ending it with an ellipsis.
      Text(
        text = "Save Session",
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
        color = textPrimary,
        maxLines = 1
      )
    }


    /**
     * Unlike the other button bodies, this one has no icon and only a cyan 11sp label.
     */
    val shareReportButtonContent: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "Share Report",
        style = MaterialTheme.typography.labelSmall.copy(color = neonCyan, fontSize = 11.sp),
        maxLines = 1
      )
    }

}
