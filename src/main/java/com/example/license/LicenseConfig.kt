package com.example.license

/**
 * Central configuration for the License Server integration.
 */
object LicenseConfig {
    /** License server API endpoint */
    // The system property "security.license.url" points it at another server.
    val LICENSE_SERVER_URL: String
        get() = System.getProperty("security.license.url", "https://apps.example/apps_suite/license.php")

    /** Web store / portal URLs */
    const val PORTAL_URL = "https://apps.example/apps_suite/portal.php"
    /**
     * This slug must match APP_SLUG, so change both together.
     */
    const val STORE_URL = "https://apps.example/apps_suite/product.php?slug=gsbywpm"

    /** App slug used by the license server */
    const val APP_SLUG = "gsbywpm"

    /** Human-readable app name */
    const val APP_NAME = "Ghost Sweep"

    /** App version string */
    const val APP_VERSION = "1.0.0"
}
