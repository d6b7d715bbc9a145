/*
 * Fixed set of four plans, each pairing a constant with its display label.
 */
package com.example.license

/**
 * Plan of the active licence, from the tier name the license server returns.
 */
enum class LicenseTier(val label: String) {
    FREE("Free"),
    STARTER("Starter"),
    PROFESSIONAL("Professional"),
    ENTERPRISE("Enterprise")
}
