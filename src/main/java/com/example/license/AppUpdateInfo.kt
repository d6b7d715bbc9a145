/*
 * Holds app update details; every field has a default, so an empty instance reports no update.
 */
package com.example.license

data class AppUpdateInfo(
    val hasUpdate: Boolean = false,
    val latestVersion: String = "",
    val minRequirements: String = "",
    val downloadUrl: String = "",
    val fileSize: String = "",
    val features: String = ""
)
