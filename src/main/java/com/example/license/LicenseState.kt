package com.example.license

/**
 * Represents the license activation state.
 */
data class LicenseState(
    val isActivated  : Boolean  = false,
    val licenseKey   : String?  = null,
    val customerName : String   = "",
    val tier         : String   = "FREE",
    val expiresAt    : String   = "Lifetime",
    val token        : String   = "",
    val maxDevices   : Int      = 1,
)
