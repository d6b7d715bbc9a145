/*
 * Closed set of licence states, so a when over it can be exhaustive; the data cases carry days
 * left and the objects carry nothing.
 */
package com.example.license

/**
 * Licence status as the status badge shows it; daysLeft is Int.MAX_VALUE for a licence without an end date.
 */
sealed class LicenseStatus {
    data class Active(val daysLeft: Int, val holderName: String) : LicenseStatus()
    data class Trial(val daysLeft: Int) : LicenseStatus()
    // Activated, but past its end date until the server's heartbeat drops it
    object GracePeriod : LicenseStatus()
    object Expired : LicenseStatus()
}
