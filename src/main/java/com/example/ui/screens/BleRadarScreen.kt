/*
 * Renders the BLE tracker radar as one scrolling list built from the view model's tracker engine.
 * On each recomposition it filters the engine's discovered devices with matchesFilter, orders them
 * with sortDevices, and hands the result to the per-row content. The rows also get the view
 * model's tracked address and a locally remembered hunt pick. The filter, sort and hunt pick live
 * only in this composition, while the tracked address lives in the view model, so the two
 * selections stay separate. HuntCard turns the hunted device's RSSI into a proximity bar, and
 * threatColor shares the followingScore threshold of 50 with the HIGH_THREAT filter.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.engine.BleTrackerEngine
import com.example.model.BleDeviceDiscovery
import com.example.model.DeviceType
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.radarGreen
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.surfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed
import com.example.ui.theme.warningAmber
import com.example.viewmodel.MainViewModel

/**
 * Live BLE devices from the view model's tracker engine, filtered and sorted, with the device
 * picked for the proximity hunt and the tracked device marked.
 */
@Composable
fun BleRadarScreen(viewModel: MainViewModel) {
    // Both engine flows are collected as state, so every new scan result, and every scan start or
    // stop, recomposes the screen and rebuilds visible.
    val devices by viewModel.bleEngine.discoveredDevices.collectAsState()
    val isScanning by viewModel.bleEngine.isScanning.collectAsState()
    // Kept as a State object instead of a delegated value and passed unread to
    // BleRadarItemContent, so this function never reads the tracked address itself.
    val selectedTargetMac = viewModel.selectedRadarDeviceMac.collectAsState()
    // The hunt pick and the chip choices use remember, so they reset when the screen leaves
    // composition or the activity is recreated, unlike the tracked address held by the view model.
    val selectedDeviceForHunt = remember { mutableStateOf<BleDeviceDiscovery?>(null) }
    var filter by remember { mutableStateOf(BleFilterOption.ALL) }
    var sort by remember { mutableStateOf(BleSortOption.SIGNAL) }

    // Filtering runs before sorting and both return new lists, so the engine's list is never
    // reordered; with TRACKERS and SIGNAL, a tracker at -50 dBm lists above one at -80 dBm and
    // unknown BLE devices drop out.
    val visible = sortDevices(devices.filter { matchesFilter(it, filter) }, sort)
    // The hunt card follows the live reading of the picked address.
    val hunted = selectedDeviceForHunt.value?.let { picked ->
        devices.firstOrNull { it.macAddress == picked.macAddress } ?: picked
    }
    // Row content is built from the current visible list, the tracked address, the view model and
    // the hunt state, and the items call below invokes it with each row index.
    val itemContent: Function4<LazyItemScope, Int, Composer, Int, Unit> =
        BleRadarItemContent(visible, selectedTargetMac, viewModel, selectedDeviceForHunt)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "BLE TRACKER RADAR",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall.copy(
                        color = textPrimary,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The count covers all discovered devices, not the filtered ones, so it can read
                // "SCANNING · 12 DEVICES" while a filter shows only three.
                Text(
                    text = (if (isScanning) "SCANNING" else "IDLE") + " · ${devices.size} DEVICES",
                    modifier = Modifier.testTag("ble_scan_status"),
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = if (isScanning) radarGreen else textSecondary,
                        fontFamily = FontFamily.Monospace
                    )
                )
            }
        }

        item {
            // Horizontal scrolling lets the chip row run past the screen width instead of
            // squeezing the chips.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // One chip per filter value in declaration order; tapping one sets filter, which
                // recomposes with a new visible list.
                BleFilterOption.entries.forEach { option ->
                    OptionChip(option.label, filter == option) { filter = option }
                }
            }
        }

        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("SORT", style = MaterialTheme.typography.labelSmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace))
                BleSortOption.entries.forEach { option ->
                    OptionChip(option.label, sort == option) { sort = option }
                }
            }
        }

        // hunted stays non-null while a device is picked, even after it leaves the discovered
        // list, because it then falls back to the snapshot taken when it was picked; only CLEAR
        // removes the card.
        if (hunted != null) {
            item {
                HuntCard(hunted, onClear = { selectedDeviceForHunt.value = null })
            }
        }

        // The message separates an empty scan from a filter that hides every device, because
        // visible is empty in both cases.
        if (visible.isEmpty()) {
            item {
                Text(
                    text = if (devices.isEmpty()) "No BLE advertisements received yet." else "No device matches this filter.",
                    modifier = Modifier.padding(vertical = 24.dp),
                    style = MaterialTheme.typography.bodySmall.copy(color = textSecondary)
                )
            }
        }

        // Rows get a key lambda that reads the MAC address and a content type, both over the same
        // visible list as the count, so each index passed to itemContent matches the key for that
        // row.
        items(
            visible.size,
            BleRadarItemKey({ (it as BleDeviceDiscovery).macAddress }, visible),
            BleRadarItemContentType(BleRadarNullContentType, visible)
        ) { index ->
            itemContent.invoke(this, index, currentComposer, 0)
        }
    }
}

/**
 * Shared by the filter and sort rows; a selected chip gets the cyan label on a translucent cyan
 * container.
 */
@Composable
private fun OptionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 11.sp, fontFamily = FontFamily.Monospace) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = surfaceDark,
            labelColor = textSecondary,
            selectedContainerColor = neonCyan.copy(alpha = 0.2f),
            selectedLabelColor = neonCyan
        )
    )
}

/** One device: type, name, address, signal, distance and following score, with a track button. */
@Composable
fun BleDeviceCard(
    device: BleDeviceDiscovery,
    isSelected: Boolean,
    onClick: () -> Unit,
    onTrack: () -> Unit
) {
    // One color drives both the left stripe and the device-type text, so a card's tint always
    // agrees with threatColor.
    val tint = threatColor(device)
    // isSelected marks the tracked device, which gets the raised surface, a 2 dp cyan border and
    // the red UNTRACK button; the card click and the button call separate callbacks supplied by
    // the caller.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .testTag("ble_card_" + device.macAddress),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) surfaceElevated else surfaceDark),
        border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) neonCyan else surfaceBorder)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.width(4.dp).height(56.dp).background(tint, RoundedCornerShape(2.dp)))
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = device.deviceType.displayName,
                    style = MaterialTheme.typography.bodyMedium.copy(color = tint, fontWeight = FontWeight.Bold)
                )
                Text(
                    text = (device.name ?: "Unnamed") + " · " + device.manufacturerName,
                    style = MaterialTheme.typography.bodySmall.copy(color = textPrimary)
                )
                Text(
                    text = device.macAddress,
                    style = MaterialTheme.typography.labelSmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
                )
                // Example reading: "-67 dBm · ~3.2 m · Follow 40% · Seen 5x".
                Text(
                    text = "${device.rssi} dBm · ${formatDistance(device.distanceMeters)} · Follow ${device.followingScore}% · Seen ${device.detectionCount}x",
                    style = MaterialTheme.typography.labelSmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
                )
                // The raw advertisement hex shows only when present and is cut to one line with an
                // ellipsis, so a long payload never makes the card taller.
                if (device.rawPayloadHex.isNotEmpty()) {
                    Text(
                        text = device.rawPayloadHex,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall.copy(color = textSecondary.copy(alpha = 0.6f), fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            OutlinedButton(
                onClick = onTrack,
                border = BorderStroke(1.dp, if (isSelected) threatRed else neonCyan)
            ) {
                Text(
                    text = if (isSelected) "UNTRACK" else "TRACK",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (isSelected) threatRed else neonCyan
                )
            }
        }
    }
}

/** The device picked for the hunt, with its live RSSI and distance and a proximity bar. */
@Composable
private fun HuntCard(device: BleDeviceDiscovery, onClear: () -> Unit) {
    // -100 dBm empties the bar, -40 dBm fills it.
    val proximity = ((device.rssi + 100) / 60f).coerceIn(0f, 1f)
    // The thresholds map back to RSSI: at -58 dBm proximity is 42/60 = 0.7 and the card turns red,
    // at -76 dBm it is 24/60 = 0.4 and turns amber, and anything weaker stays cyan.
    val heat = when {
        proximity >= 0.7f -> threatRed
        proximity >= 0.4f -> warningAmber
        else -> neonCyan
    }
    Card(
        modifier = Modifier.fillMaxWidth().testTag("ble_hunt_card"),
        colors = CardDefaults.cardColors(containerColor = surfaceElevated),
        border = BorderStroke(1.5.dp, heat)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "PROXIMITY HUNTER",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall.copy(color = heat, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                )
                TextButton(onClick = onClear) { Text("CLEAR", fontSize = 11.sp, color = textSecondary) }
            }
            Text(
                text = "${device.deviceType.displayName} · ${device.macAddress}",
                style = MaterialTheme.typography.bodySmall.copy(color = textPrimary)
            )
            Text(
                text = "${device.rssi} dBm · ${formatDistance(device.distanceMeters)}",
                modifier = Modifier.testTag("ble_hunt_reading"),
                style = MaterialTheme.typography.headlineSmall.copy(color = heat, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            )
            Spacer(modifier = Modifier.height(6.dp))
            Box(modifier = Modifier.fillMaxWidth().height(8.dp).background(surfaceDark, RoundedCornerShape(4.dp))) {
                // The inner box fills that fraction of the track's width, so -70 dBm draws a
                // half-full amber bar and -110 dBm, clamped to 0, draws nothing.
                Box(modifier = Modifier.fillMaxWidth(proximity).fillMaxHeight().background(heat, RoundedCornerShape(4.dp)))
            }
        }
    }
}

/**
 * One decimal with a leading tilde, so 3.24f becomes "~3.2 m"; the decimal separator follows the
 * default locale.
 */
private fun formatDistance(meters: Float): String = String.format("~%.1f m", meters)

/**
 * Order matters: a known tracker type with a following score of 60 is red, not amber, and a score
 * of exactly 50 does not count, matching the HIGH_THREAT filter.
 */
private fun threatColor(device: BleDeviceDiscovery): Color = when {
    device.followingScore > 50 -> threatRed
    device.deviceType != DeviceType.UNKNOWN_BLE -> warningAmber
    else -> neonCyan
}

internal fun matchesFilter(device: BleDeviceDiscovery, filter: BleFilterOption): Boolean = when (filter) {
    BleFilterOption.ALL -> true
    BleFilterOption.TRACKERS -> device.deviceType != DeviceType.UNKNOWN_BLE
    BleFilterOption.HIGH_THREAT -> device.followingScore > 50
    // AIRTAGS also keeps devices of any type whose manufacturer ID equals the engine's Apple ID,
    // so unclassified Apple advertisements appear here too.
    BleFilterOption.AIRTAGS -> device.deviceType == DeviceType.AIRTAG || device.manufacturerId == BleTrackerEngine.APPLE_ID
    BleFilterOption.SAMSUNG_TILE -> device.deviceType == DeviceType.SMARTTAG || device.deviceType == DeviceType.TILE
    // The comparison is strict, so a device estimated at exactly 5 m is not counted as nearby.
    BleFilterOption.NEARBY -> device.distanceMeters < 5f
}

/**
 * Kotlin's sortedBy family is stable, so devices with equal keys keep the order they had in the
 * filtered list.
 */
internal fun sortDevices(devices: List<BleDeviceDiscovery>, sort: BleSortOption): List<BleDeviceDiscovery> = when (sort) {
    BleSortOption.SIGNAL -> devices.sortedByDescending { it.rssi }
    BleSortOption.DISTANCE -> devices.sortedBy { it.distanceMeters }
    BleSortOption.FOLLOWING -> devices.sortedByDescending { it.followingScore }
    BleSortOption.RECENT -> devices.sortedByDescending { it.lastSeen }
}
