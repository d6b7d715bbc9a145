/*
 * Combines five kinds of sensor input into one threat report: Bluetooth tracker sightings, Wi-Fi
 * hosts, a magnetic reading, an ultrasonic/GSM audio reading and a rogue-access-point flag. Each
 * check adds points to one running score and may add a finding and a recommendation, both in check
 * order. Two correlation checks then add extra points when camera or tracker evidence coincides
 * with a magnetic deflection. The total is clamped to 0–100 and mapped to a ThreatLevel.
 */
package com.example.engine

import com.example.model.BleDeviceDiscovery
import com.example.model.DeviceType
import com.example.model.MagneticReading
import com.example.model.MultiSignalThreatReport
import com.example.model.ThreatLevel
import com.example.model.UltrasonicReading
import com.example.model.WifiHostDiscovery

object CrossSignalCorrelationEngine {

    /**
     * Evaluates an overall threat level combining active BLE device trackers,
     * Wi-Fi hosts that look like IP cameras, magnetic field anomalies, and ultrasonic/GSM audio signatures.
     */
    fun evaluateThreat(
        bleDevices: List<BleDeviceDiscovery>,
        wifiHosts: List<WifiHostDiscovery>,
        magneticReading: MagneticReading,
        ultrasonicReading: UltrasonicReading,
        isRogueApSuspected: Boolean
    ): MultiSignalThreatReport {
        // Findings and recommendations keep the order the checks run in, so the report lists BLE
        // first and correlation locks last.
        val keyFindings = mutableListOf<String>()
        val recommendations = mutableListOf<String>()
        // Every addition below is zero or positive, so the score can only grow; the clamp at the
        // end only limits it at 100.
        var score = 0

        // 1. Evaluate BLE Trackers (Persistent Following check)
        val trackerDevices = bleDevices.filter { 
            // A device counts as a tracker if its type is one of these tags or its followingScore
            // is at least 45, whatever its type.
            it.deviceType in listOf(
                DeviceType.AIRTAG, DeviceType.SMARTTAG, DeviceType.TILE, 
                DeviceType.CHIPOLO, DeviceType.GOOGLE_TRACKER, DeviceType.META_GLASSES
            ) || it.followingScore >= 45
        }
        // This uses a stricter threshold of 50 and ignores device type, so every persistent device
        // is also in trackerDevices. Only one of the three BLE branches below ever scores.
        val persistentFollowingDevices = bleDevices.filter { it.followingScore >= 50 }

        if (persistentFollowingDevices.isNotEmpty()) {
            val highest = persistentFollowingDevices.maxOf { it.followingScore }
            // The points scale with the strongest follower, held between 25 and 45: a score of 50
            // gives 30, and 90 gives 54, capped to 45.
            score += (highest * 0.6f).toInt().coerceIn(25, 45)
            // Each additional persistent device adds 5, with no cap: three devices add 10.
            score += (persistentFollowingDevices.size - 1) * 5
            
            // The finding names at most two devices but reports the highest followingScore among
            // all of them.
            keyFindings.add(
                "Persistent BLE Tracker following detected: " + 
                persistentFollowingDevices.take(2).joinToString { it.deviceType.displayName + " (" + it.macAddress + ")" } + 
                " (Following: " + highest + "%)."
            )
            recommendations.add("Conduct physical sweep of personal luggage, car wheel wells, and bag linings for miniature BLE tag.")
        } else if (trackerDevices.isNotEmpty()) {
            // Each tag is worth 12, capped at 25: one tag gives 12, two give 24, three or more
            // give 25.
            score += (trackerDevices.size * 12).coerceAtMost(25)
            keyFindings.add(trackerDevices.size.toString() + " nearby commercial tracking tag(s) detected in immediate RF perimeter.")
            recommendations.add("Use RF Locator mode to monitor RSSI while moving around to isolate tracker position.")
        } else if (bleDevices.isNotEmpty()) {
            // General background traffic
            score += (bleDevices.size * 0.8f).toInt().coerceIn(1, 8)
        }

        // 2. Evaluate Wi-Fi Cameras & Open Hosts
        val likelyCameras = wifiHosts.filter { it.isLikelyCamera }
        if (likelyCameras.isNotEmpty()) {
            // One camera gives 25; two or more give 45.
            score += (likelyCameras.size * 25).coerceAtMost(45)
            // The finding lists at most three cameras, but the score counts all of them.
            keyFindings.add(
                "Network Surveillance Cam(s) detected on current subnet: " +
                likelyCameras.take(3).joinToString("; ") { it.vendor + " at " + it.ipAddress + " [Ports: " + it.openPorts.joinToString() + "]" } + "."
            )
            recommendations.add("Inspect power strips, digital wall clocks, smoke detector covers, and AC adapters in the room.")
        } else if (wifiHosts.isNotEmpty()) {
            // Non-camera hosts add 1 to 5: two hosts give 1, and ten or more give 5.
            score += (wifiHosts.size * 0.5f).toInt().coerceIn(1, 5)
        }

        // 3. Rogue AP Check
        if (isRogueApSuspected) {
            score += 15
            keyFindings.add("Unsecured or suspicious Wi-Fi access point detected (Evil Twin risk).")
            recommendations.add("Disconnect from untrusted public Wi-Fi or activate a trusted VPN tunnel.")
        }

        // 4. Magnetic Anomaly
        if (magneticReading.delta >= 45f || magneticReading.magnitude > 90f) {
            // Points grow with the delta above 45 μT, held between 18 and 30. A delta of 80 gives
            // 18 + 12.25 = 30. When only magnitude exceeds 90 and the delta is below 45, the term
            // goes negative and is raised to 18.
            score += (18 + (magneticReading.delta - 45f) * 0.35f).toInt().coerceIn(18, 30)
            keyFindings.add("Strong localized magnetic anomaly detected (Δ " + magneticReading.delta + " μT above baseline).")
            recommendations.add("Use EMF meter close to walls, mirrors, screw fixtures, and electronics to triangulate hidden speaker/coils.")
        } else if (magneticReading.delta >= 18f) {
            // A delta of 18 gives 6, a delta of 30 gives 10.8, truncated to 10, and a delta of 44
            // gives 16.4, truncated to 16.
            score += (6 + (magneticReading.delta - 18f) * 0.4f).toInt().coerceIn(6, 16)
            keyFindings.add("Moderate electromagnetic field deflection detected (Δ " + magneticReading.delta + " μT).")
        }

        // 5. Ultrasonic Audio Analysis
        if (ultrasonicReading.isUltrasonicBeacon) {
            // Confidence adds up to 10 on top of 20: a confidence of 0.5 gives 25. The result is
            // held between 20 and 30.
            score += (20 + ultrasonicReading.confidence * 10).toInt().coerceIn(20, 30)
            keyFindings.add("High-frequency ultrasonic beacon detected around " + ultrasonicReading.peakFrequencyHz.toInt() + " Hz.")
            recommendations.add("Acoustic cross-device tracking beacon or active covert audio transmitter in vicinity.")
        }
        // This is independent of the beacon check, so one reading can score both.
        if (ultrasonicReading.isGsmBurstDetected) {
            score += 25
            keyFindings.add("GSM TDMA 217 Hz audio frame interference detected: nearby cellular RF transmission bug active.")
            recommendations.add("Inspect surrounding room for standalone battery/SIM-card GSM audio bug.")
        }

        // 6. Cross-Matching / Correlation Lock Boost
        if (likelyCameras.isNotEmpty() && magneticReading.delta >= 18f) {
            score += 15
            keyFindings.add("CORRELATION LOCK: High electromagnetic field coinciding with active IP camera network presence.")
            recommendations.add("High probability of concealed powered camera module nearby. Prioritize power outlet inspections.")
        }
        // The inner filter repeats the trackerDevices test. The condition therefore needs at least
        // one tracker match stronger than -65 RSSI and a delta of at least 18 μT.
        if (trackerDevices.isNotEmpty() && bleDevices.filter { it.deviceType in listOf(
                DeviceType.AIRTAG, DeviceType.SMARTTAG, DeviceType.TILE,
                DeviceType.CHIPOLO, DeviceType.GOOGLE_TRACKER, DeviceType.META_GLASSES
            ) || it.followingScore >= 45 }.filter { it.rssi > -65 }.isNotEmpty() && magneticReading.delta >= 18f) {
            score += 15
            // Unlike the other scoring branches, this lock adds no recommendation.
            keyFindings.add("CORRELATION LOCK: Close-range BLE signal coincides with localized magnetic field disturbance.")
        }

        // Clamp score 0-100
        val clampedScore = score.coerceIn(0, 100)
        // Example: one camera (25), plus a delta of 20 (6.8, truncated to 6), plus the camera lock
        // (15), gives 46, which is HIGH.
        val level = when {
            clampedScore >= 70 -> ThreatLevel.CRITICAL
            clampedScore >= 45 -> ThreatLevel.HIGH
            clampedScore >= 20 -> ThreatLevel.MEDIUM
            clampedScore >= 8 -> ThreatLevel.LOW
            else -> ThreatLevel.CLEAN
        }

        // Moderate magnetic findings, background traffic and the BLE lock add no recommendation.
        // So this default can appear next to non-empty findings.
        if (recommendations.isEmpty()) {
            recommendations.add("No critical threats detected. Continue periodic background sweep or run Optical Glint sweep.")
        }

        // detectedTrackersCount reports only tracker-tag matches, not every BLE device.
        // magneticAnomalyDetected comes from the reading's own flag, not from the thresholds
        // above.
        return MultiSignalThreatReport(
            overallThreatLevel = level,
            compositeThreatScore = clampedScore,
            detectedTrackersCount = trackerDevices.size,
            detectedCamerasCount = likelyCameras.size,
            magneticAnomalyDetected = magneticReading.isAnomaly,
            ultrasonicDetected = ultrasonicReading.isUltrasonicBeacon || ultrasonicReading.isGsmBurstDetected,
            contributingFactors = keyFindings,
            recommendedActions = recommendations
        )
    }
}
