package com.example.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.example.model.WifiHostDiscovery
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Opens the feed of a camera found by the Wi-Fi scan: MJPEG over HTTP and the snapshot pump
 * decode JPEG frames; RTSP is checked through its OPTIONS/DESCRIBE handshake, whose session
 * description is shown in place of frames.
 */
class CameraLiveFeedEngine {
    private val scope = CoroutineScope(Dispatchers.IO)
    private var streamJob: Job? = null

    // The open HTTP connection or RTSP socket, closed on stop so a blocked read ends at once
    @Volatile
    private var activeLink: AutoCloseable? = null

    private val _streamStatus = MutableStateFlow(StreamStatus.IDLE)
    val streamStatus: StateFlow<StreamStatus> = _streamStatus.asStateFlow()

    private val _currentFrame = MutableStateFlow<Bitmap?>(null)
    val currentFrame: StateFlow<Bitmap?> = _currentFrame.asStateFlow()

    private val _frameCount = MutableStateFlow(0)
    val frameCount: StateFlow<Int> = _frameCount.asStateFlow()

    // The protocol being tried or played; AUTO_DETECT resolves to one of the others here.
    private val _activeProtocol = MutableStateFlow<StreamProtocol?>(null)
    val activeProtocol: StateFlow<StreamProtocol?> = _activeProtocol.asStateFlow()

    // The stream URL, and for RTSP the media that DESCRIBE reported
    private val _streamInfo = MutableStateFlow("")
    val streamInfo: StateFlow<String> = _streamInfo.asStateFlow()

    fun startLiveStream(host: WifiHostDiscovery, protocol: StreamProtocol, credentials: CameraCredentials) {
        stopLiveStream()
        _streamStatus.value = StreamStatus.CONNECTING
        streamJob = scope.launch {
            val choices = if (protocol == StreamProtocol.AUTO_DETECT) {
                StreamProtocol.entries.filter { it != StreamProtocol.AUTO_DETECT }
            } else {
                listOf(protocol)
            }
            for (choice in choices) {
                val url = streamUrlFor(host, choice) ?: continue
                _activeProtocol.value = choice
                _streamInfo.value = url
                // An I/O failure before the feed went live means the camera does not serve this one.
                val served = try {
                    play(choice, url, credentials)
                } catch (e: IOException) {
                    _streamStatus.value == StreamStatus.LIVE_STREAMING
                } finally {
                    activeLink = null
                }
                if (!isActive) return@launch
                if (served) {
                    // A feed that ends by itself has gone offline.
                    if (_streamStatus.value == StreamStatus.LIVE_STREAMING) _streamStatus.value = StreamStatus.ERROR
                    return@launch
                }
            }
            _streamStatus.value = StreamStatus.ERROR
        }
    }

    fun stopLiveStream() {
        streamJob?.cancel()
        streamJob = null
        runCatching { activeLink?.close() }
        _streamStatus.value = StreamStatus.IDLE
        _currentFrame.value = null
        _frameCount.value = 0
        _activeProtocol.value = null
        _streamInfo.value = ""
    }

    private fun streamUrlFor(host: WifiHostDiscovery, protocol: StreamProtocol): String? = host.streamUrls.firstOrNull {
        when (protocol) {
            StreamProtocol.MJPEG_HTTP -> it.startsWith("http://") && it.endsWith(MJPEG_PATH)
            StreamProtocol.SNAPSHOT_PUMP -> it.startsWith("http://") && it.endsWith(SNAPSHOT_PATH)
            StreamProtocol.RTSP_H264 -> it.startsWith("rtsp://")
            StreamProtocol.AUTO_DETECT -> false
        }
    }

    /** Plays one protocol until its feed ends; false when the camera does not serve it. */
    private suspend fun play(protocol: StreamProtocol, url: String, credentials: CameraCredentials): Boolean =
        when (protocol) {
            StreamProtocol.MJPEG_HTTP -> playMjpeg(url, credentials)
            StreamProtocol.SNAPSHOT_PUMP -> pumpSnapshots(url, credentials)
            StreamProtocol.RTSP_H264 -> describeRtsp(url, credentials)
            StreamProtocol.AUTO_DETECT -> false
        }

    private fun openHttp(url: String, credentials: CameraCredentials): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Authorization", basicAuth(credentials))
        activeLink = AutoCloseable { connection.disconnect() }
        return connection
    }

    private suspend fun playMjpeg(url: String, credentials: CameraCredentials): Boolean {
        val connection = openHttp(url, credentials)
        try {
            when (connection.responseCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    _streamStatus.value = StreamStatus.AUTH_REQUIRED
                    return true
                }
                HttpURLConnection.HTTP_OK -> Unit
                else -> return false
            }
            val boundary = boundaryOf(connection.contentType) ?: return false
            _streamStatus.value = StreamStatus.LIVE_STREAMING
            connection.inputStream.buffered().use { input ->
                while (currentCoroutineContext().isActive) {
                    val jpeg = readMjpegFrame(input, boundary) ?: break
                    showFrame(jpeg)
                }
            }
            return true
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun pumpSnapshots(url: String, credentials: CameraCredentials): Boolean {
        while (currentCoroutineContext().isActive) {
            val connection = openHttp(url, credentials)
            try {
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        _streamStatus.value = StreamStatus.AUTH_REQUIRED
                        return true
                    }
                    HttpURLConnection.HTTP_OK -> Unit
                    else -> return _streamStatus.value == StreamStatus.LIVE_STREAMING
                }
                if (connection.contentType?.startsWith("image/") != true) return false
                val jpeg = connection.inputStream.use { it.readBytes() }
                _streamStatus.value = StreamStatus.LIVE_STREAMING
                showFrame(jpeg)
            } finally {
                connection.disconnect()
            }
            delay(SNAPSHOT_INTERVAL_MS)
        }
        return true
    }

    private suspend fun describeRtsp(url: String, credentials: CameraCredentials): Boolean {
        val uri = URI(url)
        Socket().use { socket ->
            activeLink = socket
            socket.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 554), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val input = socket.getInputStream().buffered()
            var cseq = 0
            // Sends one request and returns its status code and body.
            fun exchange(method: String, extraHeader: String = ""): Pair<Int, String> {
                cseq++
                val request = "$method $url RTSP/1.0\r\nCSeq: $cseq\r\nAuthorization: ${basicAuth(credentials)}\r\n$extraHeader\r\n"
                socket.getOutputStream().write(request.toByteArray(Charsets.ISO_8859_1))
                val statusLine = readLine(input) ?: throw IOException("RTSP connection closed")
                if (!statusLine.startsWith("RTSP/")) throw IOException("Not an RTSP reply: $statusLine")
                var length = 0
                while (true) {
                    val header = readLine(input) ?: break
                    if (header.isEmpty()) break
                    if (header.startsWith("Content-Length:", ignoreCase = true)) {
                        length = header.substringAfter(':').trim().toIntOrNull() ?: 0
                    }
                }
                val body = ByteArray(length).also { DataInputStream(input).readFully(it) }
                return (statusLine.split(' ').getOrNull(1)?.toIntOrNull() ?: 0) to String(body, Charsets.UTF_8)
            }

            val options = exchange("OPTIONS").first
            val (status, sdp) = if (options == 200) exchange("DESCRIBE", "Accept: application/sdp\r\n") else options to ""
            when (status) {
                401 -> {
                    _streamStatus.value = StreamStatus.AUTH_REQUIRED
                    return true
                }
                200 -> Unit
                else -> return false
            }
            val media = sdp.lines().filter { it.startsWith("m=") || it.startsWith("a=rtpmap") }.joinToString(" · ")
            _streamInfo.value = "$url · $media"
            _streamStatus.value = StreamStatus.LIVE_STREAMING
            // Keep-alive: the session stays live while the camera answers OPTIONS.
            while (currentCoroutineContext().isActive) {
                delay(RTSP_KEEPALIVE_MS)
                if (exchange("OPTIONS").first != 200) break
            }
            return true
        }
    }

    private fun showFrame(jpeg: ByteArray) {
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return
        _currentFrame.value = bitmap
        _frameCount.value += 1
    }

    private fun basicAuth(credentials: CameraCredentials) =
        "Basic " + Base64.getEncoder().encodeToString("${credentials.username}:${credentials.password}".toByteArray())

    companion object {
        // The stream paths that the scan offers for a camera's HTTP and RTSP ports
        const val MJPEG_PATH = "/video.mjpg"
        const val SNAPSHOT_PATH = "/snapshot.jpg"
        const val RTSP_PATH = "/live"

        private const val CONNECT_TIMEOUT_MS = 3000
        private const val READ_TIMEOUT_MS = 8000
        private const val SNAPSHOT_INTERVAL_MS = 250L
        private const val RTSP_KEEPALIVE_MS = 5000L

        /** The boundary of a multipart Content-Type, without quotes; null for any other type. */
        fun boundaryOf(contentType: String?): String? {
            if (contentType == null || !contentType.trim().startsWith("multipart/", ignoreCase = true)) return null
            return contentType.split(';').map { it.trim() }
                .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
                ?.substringAfter('=')?.trim('"')?.takeIf { it.isNotEmpty() }
        }

        /**
         * Reads the next JPEG part of a multipart MJPEG body, or null at its end. A delimiter line is
         * "--" and the boundary; cameras that already start the boundary with "--" are matched too.
         * The part's Content-Length is read when given, else the frame runs to the JPEG end marker.
         */
        fun readMjpegFrame(input: InputStream, boundary: String): ByteArray? {
            val bare = boundary.trimStart('-')
            while (true) {
                val line = readLine(input)?.trim() ?: return null
                if (!line.startsWith("--")) continue
                val mark = line.trimStart('-')
                if (mark == bare) break
                if (mark == "$bare--") return null
            }
            var length = -1
            while (true) {
                val header = readLine(input) ?: return null
                if (header.isEmpty()) break
                if (header.startsWith("Content-Length:", ignoreCase = true)) {
                    length = header.substringAfter(':').trim().toIntOrNull() ?: -1
                }
            }
            if (length >= 0) {
                return ByteArray(length).also { DataInputStream(input).readFully(it) }
            }
            val frame = ByteArrayOutputStream()
            var previous = -1
            while (true) {
                val b = input.read()
                if (b < 0) return null
                frame.write(b)
                if (previous == 0xFF && b == 0xD9) return frame.toByteArray()
                previous = b
            }
        }

        /** One line of ISO-8859-1 text without its line end, or null at the end of the stream. */
        private fun readLine(input: InputStream): String? {
            val line = StringBuilder()
            while (true) {
                val b = input.read()
                if (b < 0) return if (line.isEmpty()) null else line.toString()
                if (b == '\n'.code) return line.toString().removeSuffix("\r")
                line.append(b.toChar())
            }
        }
    }
}
