/*
 * Ranks severity from CLEAN to CRITICAL by declaration order; each level holds a label and a
 * color.
 */
package com.example.model

enum class ThreatLevel(val label: String, val severityColorHex: Long) {
    CLEAN("CLEAN", 0xFF00E676L),
    LOW("LOW RISK", 0xFF00E5FFL),
    MEDIUM("ELEVATED", 0xFFFFB300L),
    HIGH("HIGH THREAT", 0xFFFF3D00L),
    CRITICAL("CRITICAL SPYWARE", 0xFFFF1744L)
}
