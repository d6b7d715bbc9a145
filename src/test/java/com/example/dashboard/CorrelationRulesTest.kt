/*
 * Pins down how CrossSignalCorrelationEngine.evaluateThreat turns BLE devices, Wi-Fi hosts, a
 * magnetic reading, an ultrasonic reading and a rogue-AP flag into a composite score, a threat
 * level, contributing factors and recommended actions. Every case goes through the evaluate
 * helper, whose defaults add nothing, together with the fixtures in Fixtures.kt. Each test
 * therefore changes only the signals it is about.
 */
package com.example.dashboard

import com.example.engine.CrossSignalCorrelationEngine
import com.example.model.BleDeviceDiscovery
import com.example.model.DeviceType
import com.example.model.MagneticReading
import com.example.model.ThreatLevel
import com.example.model.UltrasonicReading
import com.example.model.WifiHostDiscovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CorrelationRulesTest {
    /**
     * This is the recommendation expected when no signal brings one of its own; it must match the
     * engine's text exactly.
     */
    private val fallback = "No critical threats detected. Continue periodic background sweep or run Optical Glint sweep."

    private fun evaluate(
        devices: List<BleDeviceDiscovery> = emptyList(),
        hosts: List<WifiHostDiscovery> = emptyList(),
        mag: MagneticReading = magnetic(0f),
        sound: UltrasonicReading = ultrasonic(),
        rogueAp: Boolean = false
    ) = CrossSignalCorrelationEngine.evaluateThreat(devices, hosts, mag, sound, rogueAp)

    /**
     * Builds count distinct UNKNOWN_BLE devices with MACs numbered in hex, at the fixture's -80
     * dBm and no following score, so only their number matters.
     */
    private fun background(count: Int) = List(count) { ble("00:00:00:00:00:%02X".format(it)) }

    @Test
    fun levelTiersFollowTheScore() {
        val gsm = ultrasonic(gsm = true)
        // Cases come in pairs on each side of a tier boundary: 7 CLEAN and 8 LOW, 19 LOW and 20
        // MEDIUM, 44 MEDIUM and 45 HIGH, 69 HIGH and 70 CRITICAL. GSM adds 25 (44 against 19 for
        // the same input without it). The last two cases differ only in confidence, 0.95 giving 69
        // and 1.0 giving 70.
        val cases = listOf(
            evaluate(background(9)) to (7 to ThreatLevel.CLEAN),
            evaluate(background(10)) to (8 to ThreatLevel.LOW),
            evaluate(background(5), rogueAp = true) to (19 to ThreatLevel.LOW),
            evaluate(sound = ultrasonic(beacon = true)) to (20 to ThreatLevel.MEDIUM),
            evaluate(background(5), sound = gsm, rogueAp = true) to (44 to ThreatLevel.MEDIUM),
            evaluate(background(7), sound = gsm, rogueAp = true) to (45 to ThreatLevel.HIGH),
            evaluate(sound = ultrasonic(beacon = true, gsm = true, confidence = 0.95f), rogueAp = true) to (69 to ThreatLevel.HIGH),
            evaluate(sound = ultrasonic(beacon = true, gsm = true, confidence = 1f), rogueAp = true) to (70 to ThreatLevel.CRITICAL)
        )
        cases.forEach { (report, expected) ->
            assertEquals(expected, report.compositeThreatScore to report.overallThreatLevel)
        }
    }

    @Test
    fun eachSignalIsCappedAndTheTotalClamped() {
        // One AIRTAG alone scores 12, so three tags would pass 25 without the per-signal cap, yet
        // all three are still counted.
        val tags = listOf(DeviceType.AIRTAG, DeviceType.TILE, DeviceType.CHIPOLO).mapIndexed { i, t -> ble("T$i", t) }
        val threeTags = evaluate(tags)
        assertEquals(25, threeTags.compositeThreatScore)
        assertEquals(3, threeTags.detectedTrackersCount)
        // One camera host scores 25 and two score 45, while twenty non-camera hosts score only 5.
        assertEquals(25, evaluate(hosts = listOf(host("10.0.0.2"))).compositeThreatScore)
        assertEquals(45, evaluate(hosts = listOf(host("10.0.0.2"), host("10.0.0.3"))).compositeThreatScore)
        assertEquals(5, evaluate(hosts = List(20) { host("10.0.1.$it", isCamera = false) }).compositeThreatScore)
        // The following signal is capped too: one device at 100 gives 45, and three at 50 give 40.
        assertEquals(45, evaluate(listOf(ble("F1", followingScore = 100))).compositeThreatScore)
        assertEquals(40, evaluate(List(3) { ble("F$it", followingScore = 50) }).compositeThreatScore)
        // A magnetic delta of 43 or 45 scores 16 or 18, and 200 stops at the cap of 30.
        assertEquals(18, evaluate(mag = magnetic(45f)).compositeThreatScore)
        assertEquals(30, evaluate(mag = magnetic(200f)).compositeThreatScore)
        assertEquals(16, evaluate(mag = magnetic(43f)).compositeThreatScore)
        // The capped parts from following, cameras and GSM (45 + 45 + 25) already exceed 100
        // before the rogue AP is added, so the total is clamped to 100.
        val everything = evaluate(
            listOf(ble("F1", followingScore = 100)), listOf(host("10.0.0.2"), host("10.0.0.3")),
            sound = ultrasonic(gsm = true), rogueAp = true
        )
        assertEquals(100 to ThreatLevel.CRITICAL, everything.compositeThreatScore to everything.overallThreatLevel)
    }

    @Test
    fun correlationLocksNeedBothSignals() {
        // A delta of 18 scores 6 and, beside a camera, adds a 15-point lock; at 17 the field adds
        // nothing and no lock forms.
        val cameraAndField = evaluate(hosts = listOf(host("10.0.0.2")), mag = magnetic(18f))
        assertEquals(25 + 6 + 15, cameraAndField.compositeThreatScore)
        assertTrue(cameraAndField.contributingFactors.any { it.startsWith("CORRELATION LOCK: High electromagnetic") })
        assertEquals(25, evaluate(hosts = listOf(host("10.0.0.2")), mag = magnetic(17f)).compositeThreatScore)

        // The BLE lock also needs the tag to be close: at -60 dBm it forms, while at -70 dBm the
        // tag and field still score 12 + 6 but no lock is added.
        val closeTag = evaluate(listOf(ble("T1", DeviceType.AIRTAG, rssi = -60)), mag = magnetic(18f))
        assertEquals(12 + 6 + 15, closeTag.compositeThreatScore)
        assertTrue(closeTag.contributingFactors.any { it.startsWith("CORRELATION LOCK: Close-range BLE") })
        val farTag = evaluate(listOf(ble("T1", DeviceType.AIRTAG, rssi = -70)), mag = magnetic(18f))
        assertEquals(12 + 6, farTag.compositeThreatScore)
        assertFalse(farTag.contributingFactors.any { it.startsWith("CORRELATION LOCK") })
    }

    @Test
    fun fallbackRecommendationOnlyWhenNothingElseIsRecommended() {
        // A delta of 30 raises the level to LOW with a factor of its own, but that factor brings
        // no recommendation, so the fallback stays the only action. A rogue AP brings its own
        // action, and then the fallback is absent.
        val moderateField = evaluate(mag = magnetic(30f))
        assertEquals(10 to ThreatLevel.LOW, moderateField.compositeThreatScore to moderateField.overallThreatLevel)
        assertTrue(moderateField.contributingFactors.single().startsWith("Moderate electromagnetic"))
        assertEquals(listOf(fallback), moderateField.recommendedActions)
        assertEquals(listOf(fallback), evaluate().recommendedActions)
        assertFalse(fallback in evaluate(rogueAp = true).recommendedActions)
    }
}
