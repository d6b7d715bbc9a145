// Stand-in for an IP camera on this machine's loopback, for tests and the README's start: it opens
// real camera ports on its own loopback address, serves generated JPEG frames as a snapshot
// (/snapshot.jpg) and an MJPEG stream (/video.mjpg) behind Basic auth (user admin), answers
// ONVIF's device service path, and answers RTSP OPTIONS and DESCRIBE (/live). With camera = false
// it is a plain web host instead, with no camera services. It binds loopback addresses only.
package com.example.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.Collections
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class IpCameraStub(
    val address: String = "127.0.0.2",
    val password: String = "loopcam",
    val camera: Boolean = true
) : Closeable {
    private val serverName = if (camera) "LoopCam/1.0" else "lighttpd/1.4"
    var httpPort = 0
        private set
    var rtspPort = 0
        private set

    private val servers = mutableListOf<ServerSocket>()
    private val clients: MutableSet<Socket> = Collections.synchronizedSet(HashSet())
    @Volatile private var closed = false

    /** Binds port 80, or 8080 without root, and for a camera 554, or 8554; both are camera ports. */
    fun start(): IpCameraStub {
        require(InetAddress.getByName(address).isLoopbackAddress) { "loopback addresses only" }
        try {
            httpPort = listen(listOf(80, 8080), ::serveHttp)
            if (camera) rtspPort = listen(listOf(554, 8554), ::serveRtsp)
        } catch (e: IOException) {
            close()
            throw e
        }
        return this
    }

    override fun close() {
        closed = true
        servers.forEach { runCatching { it.close() } }
        synchronized(clients) { clients.toList() }.forEach { runCatching { it.close() } }
    }

    private fun listen(ports: List<Int>, serve: (Socket) -> Unit): Int {
        var failure: IOException? = null
        for (port in ports) {
            val server = ServerSocket()
            try {
                server.bind(InetSocketAddress(address, port))
            } catch (e: IOException) {
                server.close()
                failure = e
                continue
            }
            servers += server
            thread(isDaemon = true, name = "ipcam-$address:$port") {
                while (!closed) {
                    val client = try { server.accept() } catch (e: IOException) { break }
                    clients += client
                    thread(isDaemon = true) {
                        try { client.use(serve) } catch (e: IOException) { } finally { clients -= client }
                    }
                }
            }
            return port
        }
        throw failure ?: IOException("no port to bind")
    }

    private fun authorized(headers: List<String>): Boolean {
        val expected = "Basic " + Base64.getEncoder().encodeToString("admin:$password".toByteArray())
        return headers.any { it.substringBefore(':').equals("Authorization", true) && it.substringAfter(':').trim() == expected }
    }

    private fun serveHttp(socket: Socket) {
        val input = socket.getInputStream().buffered()
        val out = socket.getOutputStream()
        // The request method is never read, so a HEAD gets the same body as a GET, unlike HTTP,
        // where a HEAD reply carries no body.
        val path = readLine(input)?.split(' ')?.getOrNull(1) ?: return
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }.toList()
        val page = "<html><head><title>${serverName.substringBefore('/')}</title></head><body></body></html>"
        when {
            path == "/" -> respond(out, "200 OK", "text/html", page.toByteArray())
            !camera -> respond(out, "404 Not Found", "text/plain", "not found".toByteArray())
            // Every request here gets 405, a SOAP POST included, whereas an ONVIF device service
            // answers SOAP POSTs at this path.
            path == "/onvif/device_service" -> respond(out, "405 Method Not Allowed", "text/plain", "SOAP POST expected".toByteArray())
            path != "/snapshot.jpg" && path != "/video.mjpg" -> respond(out, "404 Not Found", "text/plain", "not found".toByteArray())
            !authorized(headers) -> respond(
                out, "401 Unauthorized", "text/plain", "login".toByteArray(),
                "WWW-Authenticate: Basic realm=\"${serverName.substringBefore('/')}\"\r\n"
            )
            path == "/snapshot.jpg" -> respond(out, "200 OK", "image/jpeg", frame())
            else -> {
                out.write("HTTP/1.0 200 OK\r\nServer: $serverName\r\nContent-Type: multipart/x-mixed-replace; boundary=loopcamframe\r\n\r\n".toByteArray())
                while (!closed) {
                    val jpeg = frame()
                    out.write("--loopcamframe\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray())
                    out.write(jpeg)
                    out.write("\r\n".toByteArray())
                    out.flush()
                    Thread.sleep(100)
                }
            }
        }
    }

    private fun respond(out: OutputStream, status: String, type: String, body: ByteArray, extra: String = "") {
        out.write("HTTP/1.0 $status\r\nServer: $serverName\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n$extra\r\n".toByteArray())
        out.write(body)
        out.flush()
    }

    private fun serveRtsp(socket: Socket) {
        val input = socket.getInputStream().buffered()
        val out = socket.getOutputStream()
        while (!closed) {
            val request = readLine(input)?.split(' ') ?: return
            val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }.toList()
            val cseq = headers.firstOrNull { it.startsWith("CSeq:", true) }?.substringAfter(':')?.trim() ?: "0"
            val head = "RTSP/1.0 %s\r\nCSeq: $cseq\r\nServer: $serverName\r\n"
            val reply = when {
                request[0] == "OPTIONS" -> head.format("200 OK") + "Public: OPTIONS, DESCRIBE\r\n\r\n"
                // Only OPTIONS and DESCRIBE are answered. SETUP and PLAY, which an RTSP server
                // needs to start a session, get 501, so no RTP media is ever sent, though the SDP
                // advertises an H.264 track.
                request[0] != "DESCRIBE" -> head.format("501 Not Implemented") + "\r\n"
                !authorized(headers) -> head.format("401 Unauthorized") +
                    "WWW-Authenticate: Basic realm=\"${serverName.substringBefore('/')}\"\r\n\r\n"
                else -> {
                    val sdp = "v=0\r\no=- 0 0 IN IP4 $address\r\ns=${serverName.substringBefore('/')}\r\nc=IN IP4 $address\r\n" +
                        "t=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n"
                    head.format("200 OK") + "Content-Base: ${request.getOrElse(1) { "" }}/\r\n" +
                        "Content-Type: application/sdp\r\nContent-Length: ${sdp.length}\r\n\r\n$sdp"
                }
            }
            out.write(reply.toByteArray())
            out.flush()
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(b.toChar())
        }
    }

    /** A 160x120 colour ramp that shifts ten times a second. */
    private fun frame(): ByteArray {
        val number = (System.currentTimeMillis() / 100).toInt()
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 120) for (x in 0 until 160) {
            image.setRGB(x, y, (((x + number * 8) and 255) shl 16) or ((y * 2) shl 8) or ((number * 16) and 255))
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    companion object {
        /**
         * Starts a camera at 127.0.N.2 and a plain web host at 127.0.N.3 in the first block N whose
         * ports are free; the device then takes 127.0.N.1 with prefix 29.
         */
        fun startLoopbackSubnet(password: String = "loopcam"): Pair<IpCameraStub, IpCameraStub> {
            for (block in 10..250) {
                val camera = IpCameraStub("127.0.$block.2", password = password)
                val plain = IpCameraStub("127.0.$block.3", camera = false)
                try {
                    return camera.start() to plain.start()
                } catch (e: IOException) {
                    camera.close()
                    plain.close()
                }
            }
            throw IOException("no free loopback block")
        }
    }
}
