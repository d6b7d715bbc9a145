// Stand-in for the licence server that LicenseManager posts to (LicenseConfig.LICENSE_SERVER_URL).
// It listens on 127.0.0.1 only and refuses every action: no trial, no key, no update.
// Start it, then point the app at it: System.setProperty("security.license.url", LicenseServerStub().start())
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class LicenseServerStub {
    private var server: HttpServer? = null

    /** Request bodies received, in order. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    /** Address to give as "security.license.url"; valid once started. */
    val url: String
        get() = "http://127.0.0.1:${server!!.address.port}/license.php"

    /** Starts listening on a free port and returns [url]. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
        server = http
        return url
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
        requests.add(request)
        val bytes = refusal(request).toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun refusal(request: JSONObject): JSONObject = when (val action = request.optString("action")) {
        "check_trial" -> JSONObject()
            .put("success", true)
            .put("trial_active", false)
            .put("days_left", 0)
            .put("message", "No free trial is available for this device.")
        "activate" -> JSONObject()
            .put("success", false)
            .put("error", "License key ${request.optString("license_key")} is not valid for ${request.optString("app_slug")}.")
        "verify" -> JSONObject()
            .put("success", false)
            .put("status", "REVOKED")
            .put("error", "License has been revoked.")
        "deactivate" -> JSONObject()
            .put("success", false)
            .put("error", "No activation of this license on this device.")
        "check_update" -> JSONObject()
            .put("success", false)
            .put("error", "No update information available.")
        else -> JSONObject()
            .put("success", false)
            .put("error", "Unknown action '$action'.")
    }
}
