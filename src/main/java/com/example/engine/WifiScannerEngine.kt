package com.example.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.example.model.WifiHostDiscovery
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Looks for IP cameras on the subnet of the active network link, and flags an open (unencrypted)
 * current Wi-Fi network as a possible rogue access point.
 */
class WifiScannerEngine(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    private val _discoveredHosts = MutableStateFlow<List<WifiHostDiscovery>>(emptyList())
    val discoveredHosts: StateFlow<List<WifiHostDiscovery>> = _discoveredHosts.asStateFlow()

    private val _isRogueApSuspected = MutableStateFlow(false)
    val isRogueApSuspected: StateFlow<Boolean> = _isRogueApSuspected.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    // Share of the subnet's hosts probed so far, 0..1
    private val _scanProgress = MutableStateFlow(0f)
    val scanProgress: StateFlow<Float> = _scanProgress.asStateFlow()

    private val _networkStatus = MutableStateFlow("Network not checked yet.")
    val networkStatus: StateFlow<String> = _networkStatus.asStateFlow()

    private var scanJob: Job? = null

    fun checkCurrentNetwork() {
        @Suppress("DEPRECATION")
        val info = wifiManager?.connectionInfo
        val open = info != null && isOpenNetwork(info)
        _isRogueApSuspected.value = open
        val ssid = info?.ssid?.takeIf { it != WifiManager.UNKNOWN_SSID } ?: "Unknown SSID"
        val security = when {
            open -> "OPEN (no encryption)"
            info == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                info.currentSecurityType == WifiInfo.SECURITY_TYPE_UNKNOWN -> "security unknown"
            else -> "encrypted"
        }
        val subnet = localSubnet()?.let { "${it.first.hostAddress}/${it.second}" } ?: "no IPv4 link"
        _networkStatus.value = "$ssid · $security · $subnet"
    }

    private fun isOpenNetwork(info: WifiInfo): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return info.currentSecurityType == WifiInfo.SECURITY_TYPE_OPEN
        }
        // Before Android 12 the security type is only found in the saved network's configuration.
        @Suppress("DEPRECATION")
        val config = runCatching { wifiManager?.configuredNetworks }.getOrNull()
            ?.firstOrNull { it.networkId == info.networkId } ?: return false
        @Suppress("DEPRECATION")
        return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && config.wepKeys.all { it == null }
    }

    /** This device's IPv4 address and prefix length on the active network link. */
    private fun localSubnet(): Pair<Inet4Address, Int>? {
        val cm = connectivityManager ?: return null
        val link = cm.getLinkProperties(cm.activeNetwork) ?: return null
        val address = link.linkAddresses.firstOrNull { it.address is Inet4Address } ?: return null
        return (address.address as Inet4Address) to address.prefixLength
    }

    suspend fun scanLocalSubnet() {
        val (address, prefix) = localSubnet() ?: run {
            _networkStatus.value = "No IPv4 network link: connect to Wi-Fi to scan."
            return
        }
        val hosts = subnetHosts(address, prefix)
        val probed = AtomicInteger()
        _isScanning.value = true
        _scanProgress.value = 0f
        _discoveredHosts.value = emptyList()
        val gate = Semaphore(PARALLEL_CONNECTS)
        var job: Job? = null
        try {
            coroutineScope {
                job = coroutineContext[Job]
                scanJob = job
                hosts.forEach { ip ->
                    launch(Dispatchers.IO) {
                        val host = probeHost(ip, gate)
                        if (host != null) {
                            _discoveredHosts.update { found -> (found + host).sortedBy { addressOrder(it.ipAddress) } }
                        }
                        _scanProgress.value = probed.incrementAndGet().toFloat() / hosts.size
                    }
                }
            }
        } finally {
            // A scan cancelled for a newer one leaves the newer one's state alone.
            if (scanJob == job) {
                _isScanning.value = false
                scanJob = null
            }
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        _isScanning.value = false
    }

    private suspend fun probeHost(ip: String, gate: Semaphore): WifiHostDiscovery? = coroutineScope {
        val connectTimes = CAMERA_PORTS.keys.map { port ->
            async { gate.withPermit { connectTimeMs(ip, port) }?.let { port to it } }
        }.awaitAll().filterNotNull()
        if (connectTimes.isEmpty()) return@coroutineScope null
        val openPorts = connectTimes.map { it.first }.sorted()
        val protocols = openPorts.map { protocolForPort(it) }.toMutableList()

        val banners = StringBuilder()
        var onvifEndpoint: String? = null
        for (port in openPorts) {
            when (protocolForPort(port)) {
                "RTSP" -> readHead(ip, port, "OPTIONS rtsp://$ip:$port/ RTSP/1.0\r\nCSeq: 1\r\n\r\n")
                    ?.let { banners.appendLine(it) }
                "HTTP", "ONVIF" -> {
                    readHead(ip, port, httpGet(ip, "/"))?.let { banners.appendLine(it) }
                    // An ONVIF device service answers anything but 404 to a plain GET.
                    val onvif = readHead(ip, port, httpGet(ip, ONVIF_PATH))
                    if (onvifEndpoint == null && onvif != null && onvif.startsWith("HTTP/") && statusCode(onvif) != 404) {
                        onvifEndpoint = "http://$ip:$port$ONVIF_PATH"
                        protocols += "ONVIF"
                    }
                }
            }
        }
        val banner = banners.toString()
        val distinctProtocols = protocols.distinct()
        val likelyCamera = isLikelyCamera(distinctProtocols, banner)
        val streamUrls = if (!likelyCamera) emptyList() else openPorts.flatMap { port ->
            when (protocolForPort(port)) {
                "RTSP" -> listOf("rtsp://$ip:$port${CameraLiveFeedEngine.RTSP_PATH}")
                "HTTP" -> listOf(
                    "http://$ip:$port${CameraLiveFeedEngine.MJPEG_PATH}",
                    "http://$ip:$port${CameraLiveFeedEngine.SNAPSHOT_PATH}"
                )
                else -> emptyList()
            }
        }
        WifiHostDiscovery(
            ipAddress = ip,
            macAddress = macFromArpTable(ip),
            hostname = runCatching { InetAddress.getByName(ip).canonicalHostName }.getOrNull()?.takeIf { it != ip },
            vendor = vendorFromBanner(banner) ?: "Unknown",
            openPorts = openPorts,
            isLikelyCamera = likelyCamera,
            cameraProtocols = distinctProtocols,
            responseTimeMs = connectTimes.minOf { it.second },
            streamUrls = streamUrls,
            onvifEndpoint = onvifEndpoint
        )
    }

    private fun connectTimeMs(ip: String, port: Int): Long? = try {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: IOException) {
        null
    }

    /** Sends one request and returns the response's status line and headers. */
    private fun readHead(ip: String, port: Int, request: String): String? = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = BANNER_TIMEOUT_MS
            socket.getOutputStream().write(request.toByteArray(Charsets.ISO_8859_1))
            val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.take(40).joinToString("\n")
                .ifEmpty { null }
        }
    } catch (e: IOException) {
        null
    }

    private fun httpGet(ip: String, path: String) = "GET $path HTTP/1.0\r\nHost: $ip\r\n\r\n"

    private fun statusCode(head: String) = head.substringBefore('\n').split(' ').getOrNull(1)?.toIntOrNull()

    // The kernel's ARP table; apps on Android 10 and later may not read it.
    private fun macFromArpTable(ip: String): String = runCatching {
        File("/proc/net/arp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size > 3 && it[0] == ip }?.get(3)
    }.getOrNull() ?: "Unavailable"

    private fun addressOrder(ip: String) = ByteBuffer.wrap(InetAddress.getByName(ip).address).int.toLong() and 0xFFFFFFFFL

    companion object {
        private const val CONNECT_TIMEOUT_MS = 300
        private const val BANNER_TIMEOUT_MS = 1500
        private const val PARALLEL_CONNECTS = 48
        private const val ONVIF_PATH = "/onvif/device_service"

        // Wider subnets are narrowed to the device's /24 so that a scan stays at 254 hosts at most.
        private const val WIDEST_PREFIX = 24

        /** Ports that IP cameras and recorders commonly open, with the service each one carries. */
        val CAMERA_PORTS = mapOf(
            80 to "HTTP", 81 to "HTTP", 88 to "HTTP", 8080 to "HTTP", 8081 to "HTTP",
            443 to "HTTPS",
            554 to "RTSP", 8554 to "RTSP",
            2020 to "ONVIF", 8899 to "ONVIF",
            8000 to "Hikvision SDK", 37777 to "Dahua DVRIP", 34567 to "XMEye DVR"
        )

        private val CAMERA_VENDORS = listOf(
            "hikvision" to "Hikvision", "dnvrs-webs" to "Hikvision", "dahua" to "Dahua", "axis" to "Axis",
            "foscam" to "Foscam", "reolink" to "Reolink", "amcrest" to "Amcrest", "tp-link" to "TP-Link"
        )

        private val CAMERA_WORDS = listOf("camera", "ipcam", "webcam", "netcam", "dvr", "nvr")

        fun protocolForPort(port: Int): String = CAMERA_PORTS[port] ?: "TCP/$port"

        /** Streaming, ONVIF or recorder services, or a camera maker or word in a banner, mark a camera. */
        fun isLikelyCamera(protocols: List<String>, banner: String): Boolean =
            protocols.any { it != "HTTP" && it != "HTTPS" && !it.startsWith("TCP/") } ||
                CAMERA_VENDORS.any { banner.contains(it.first, ignoreCase = true) } ||
                CAMERA_WORDS.any { banner.contains(it, ignoreCase = true) }

        /** A known camera maker named in the banners, else the product of the first Server header. */
        fun vendorFromBanner(banner: String): String? =
            CAMERA_VENDORS.firstOrNull { banner.contains(it.first, ignoreCase = true) }?.second
                ?: Regex("(?im)^Server:\\s*([^/\\s]+)").find(banner)?.groupValues?.get(1)

        /** Every host address of the subnet except the network, broadcast and own addresses. */
        fun subnetHosts(address: Inet4Address, prefixLength: Int): List<String> {
            val prefix = prefixLength.coerceIn(WIDEST_PREFIX, 32)
            val own = ByteBuffer.wrap(address.address).int
            val network = own and (-1 shl (32 - prefix))
            val size = 1 shl (32 - prefix)
            val offsets = if (size > 2) 1 until size - 1 else 0 until size
            return offsets.map { network + it }.filter { it != own }
                .map { InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(it).array()).hostAddress!! }
        }
    }
}
