package com.example.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.test.core.app.ApplicationProvider
import com.example.ui.screens.BleRadarScreen
import com.example.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** Job 13: the radar screen over the app's own view model, fed through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class BleRadarScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val airTag = "AA:00:00:00:00:01"
    private val smartTag = "BB:00:00:00:00:02"
    private val unknown = "CC:00:00:00:00:03"
    private lateinit var viewModel: MainViewModel

    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner) as ShadowBluetoothLeScanner

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        // The AirTag stays two minutes at a steady signal, the SmartTag ten seconds, the other is seen once.
        listOf(120L, 60L, 0L).forEach { scanner.addScanResult(BleAdverts.result(airTag, -65, BleAdverts.AIRTAG, it)) }
        listOf(30L, 20L).forEach { scanner.addScanResult(BleAdverts.result(smartTag, -50, BleAdverts.SMARTTAG, it)) }
        scanner.addScanResult(BleAdverts.result(unknown, -85, BleAdverts.UNKNOWN, 10))
        viewModel = MainViewModel(app)
    }

    /** Addresses of the device cards from top to bottom. */
    private fun shownOrder(): List<String> {
        compose.waitForIdle()
        val cards = SemanticsMatcher("device card") {
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("ble_card_") == true
        }
        return compose.onAllNodes(cards).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.top }
            .map { it.config[SemanticsProperties.TestTag].removePrefix("ble_card_") }
    }

    private fun choose(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun radarListsFiltersSortsHuntsAndTracks() {
        viewModel.bleEngine.startScan()
        compose.setContent { BleRadarScreen(viewModel = viewModel) }

        compose.onNodeWithText("SCANNING · 3 DEVICES").assertExists()
        compose.onNodeWithText("Apple AirTag / Find My").assertExists()
        compose.onNodeWithText("Samsung Galaxy SmartTag").assertExists()
        compose.onNodeWithText("Unknown BLE Peripheral").assertExists()
        compose.onNodeWithText("Thermo · Unknown").assertExists()
        compose.onNodeWithText("-65 dBm · ~2.0 m · Follow 64% · Seen 3x").assertExists()
        compose.onNodeWithText("-50 dBm · ~0.4 m · Follow 2% · Seen 2x").assertExists()
        compose.onNodeWithText("-85 dBm · ~20.0 m · Follow 0% · Seen 1x").assertExists()

        // Default sort: strongest signal first
        assertEquals(listOf(smartTag, airTag, unknown), shownOrder())
        choose("Threat Score")
        assertEquals(listOf(airTag, smartTag, unknown), shownOrder())
        choose("Most Recent")
        assertEquals(listOf(airTag, unknown, smartTag), shownOrder())
        choose("Distance")
        assertEquals(listOf(smartTag, airTag, unknown), shownOrder())

        choose("Trackers Only")
        assertEquals(listOf(smartTag, airTag), shownOrder())
        choose("High Threat (>50%)")
        assertEquals(listOf(airTag), shownOrder())
        choose("Apple / AirTags")
        assertEquals(listOf(airTag), shownOrder())
        choose("Samsung / Tile")
        assertEquals(listOf(smartTag), shownOrder())
        choose("Nearby (<5m)")
        assertEquals(listOf(smartTag, airTag), shownOrder())
        choose("All Signals")
        assertEquals(listOf(smartTag, airTag, unknown), shownOrder())

        // A tap picks the device for the hunt; its reading follows new advertisements.
        compose.onNodeWithTag("ble_card_$airTag").performClick()
        compose.onNodeWithTag("ble_hunt_reading").assertExists()
        compose.onNodeWithText("-65 dBm · ~2.0 m").assertExists()
        scanner.scanCallbacks.forEach { it.onScanResult(1, BleAdverts.result(airTag, -55, BleAdverts.AIRTAG)) }
        compose.onNodeWithText("-55 dBm · ~0.6 m").assertExists()
        assertNull(viewModel.selectedRadarDeviceMac.value)

        // The track button sets, then clears, the tracked address.
        val trackOnAirTag = hasAnyAncestor(hasTestTag("ble_card_$airTag"))
        compose.onNode(hasText("TRACK") and trackOnAirTag).performClick()
        assertEquals(airTag, viewModel.selectedRadarDeviceMac.value)
        compose.onNode(hasText("UNTRACK") and trackOnAirTag).performClick()
        assertNull(viewModel.selectedRadarDeviceMac.value)
    }
}
