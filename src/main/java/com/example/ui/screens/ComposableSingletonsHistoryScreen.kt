/*
 * Holds the fixed composable lambdas that HistoryScreen passes as button contents, empty-list
 * items and the delete icon. Each one is created once, when the object is initialized, and the
 * same instance serves every call. None of them captures a value, so their text, colors and sizes
 * are fixed here. The two empty-state items hand their message to EmptyHistoryCard, and the
 * RowScope lambdas fill OutlinedButton contents.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.neonCyan
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed

// Shared composable lambdas used by the history screen's buttons, empty states and delete icon.
object `ComposableSingletons$HistoryScreenKt` {
    /**
     * Same 10.sp label size as "Clear" so the two buttons match.
     */
    internal val exportButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Export",
            style = MaterialTheme.typography.labelSmall.copy(
                color = neonCyan,
                fontSize = 10.sp
            )
        )
    }
    /**
     * The icon has no content description because the "Clear" text beside it already labels the
     * button. Adding one would make screen readers announce it twice.
     */
    internal val clearButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = threatRed
        )
        Spacer(
            modifier = Modifier.width(4.dp)
        )
        Text(
            text = "Clear",
            color = textPrimary,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
    /**
     * Takes a LazyItemScope receiver, so it sits in the saved-signals list as a single item.
     */
    internal val emptySignalsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyHistoryCard(
            "No threat signals saved yet. Save a session from the Dashboard to record identified beacons and IP cameras."
        )
    }
    /**
     * HistoryScreen shows this in place of the session list when scanHistory is empty. Like
     * emptySignalsItem, it has a LazyItemScope receiver so it can be passed straight to
     * item(content = ...) without a wrapping lambda.
     */
    internal val emptySessionsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyHistoryCard(
            "No saved room sweep sessions yet. Complete a scan or use the Room Sweep Wizard to record sessions."
        )
    }
    /**
     * This icon stands alone with no text, so it carries its own "Delete" description for screen
     * readers.
     */
    internal val deleteButtonIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "Delete",
            tint = textSecondary,
            modifier = Modifier.size(16.dp)
        )
    }
}
