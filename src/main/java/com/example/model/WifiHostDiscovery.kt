/*
 * Records one discovered network host with its open ports and camera evidence; stream URLs default
 * to empty and the ONVIF endpoint to null.
 */
package com.example.model

data class WifiHostDiscovery(
    val ipAddress: String,
    val macAddress: String,
    val hostname: String?,
    val vendor: String,
    val openPorts: List<Int>,
    val isLikelyCamera: Boolean,
    val cameraProtocols: List<String>,
    val responseTimeMs: Long,
    val streamUrls: List<String> = emptyList(),
    val onvifEndpoint: String? = null
)
