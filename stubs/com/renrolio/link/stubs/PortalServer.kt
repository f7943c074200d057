/*
 * Stand-in for the portal API server, which can't be had here: a small HTTP server on a loopback
 * port answering the four calls that ApiClient makes (login, VPN connect and disconnect, update
 * check) from the accounts, invite codes and releases that whoever starts it gives it.
 */
package com.renrolio.link.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

/**
 * Answers JSON calls on a loopback HttpServer whose port the system picks, routing each request
 * under a lock on this instance, which the add and set methods also take. Login by email and
 * password, or by an invite code that is removed once used, maps a new random UUID token to the
 * account, and other POSTs need that token as a Bearer header. Connect refuses accounts whose
 * status is not active, gives each new clientDeviceId the next 10.77.0.x address and returns a
 * WireGuard config with a fresh client key, while disconnect ends a session only for the account
 * that opened it. Thrown exceptions become 400 responses.
 */
class PortalServer {
    class Account(val id: Long, val email: String, val password: String, val displayName: String, val status: String)
    class Release(val version: String, val downloadUrl: String, val notes: String)
    private class Device(val id: Long, val address: String)

    private val accounts = mutableListOf<Account>()
    private val invites = HashMap<String, Account>()
    private val releases = HashMap<String, Release>()
    private val tokens = HashMap<String, Account>()
    private val devices = HashMap<String, Device>()
    private val sessions = HashMap<Long, Account>()
    private var nextSession = 1L
    private val serverKeys = KeyPair()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"
    val openSessions get() = synchronized(this) { sessions.size }

    fun addAccount(email: String, password: String, displayName: String, status: String = "active") =
        synchronized(this) { Account(accounts.size + 1L, email, password, displayName, status).also { accounts += it } }

    fun addInvite(code: String, account: Account) = synchronized(this) { invites[code] = account }

    fun setRelease(channel: String, release: Release) = synchronized(this) { releases[channel] = release }

    fun start(): PortalServer = apply {
        http.createContext("/api/") { ex ->
            val (code, body) = try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                400 to error(e.message ?: "Bad request")
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path == "/api/update") return update(query(ex.requestURI.rawQuery))
        if (ex.requestMethod != "POST") return 404 to error("Not found")
        val body = ex.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (path == "/api/auth/login") return login(body)
        val account = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return 401 to error("Not signed in")
        return when (path) {
            "/api/vpn/connect" -> connect(account, body)
            "/api/vpn/disconnect" -> {
                val ended = sessions[body.optLong("sessionId")] === account
                if (ended) sessions.remove(body.optLong("sessionId"))
                200 to JSONObject().put("ended", ended)
            }
            else -> 404 to error("Not found")
        }
    }

    private fun login(body: JSONObject): Pair<Int, JSONObject> {
        val account = if (body.has("inviteCode")) {
            invites.remove(body.getString("inviteCode")) ?: return 401 to error("Invalid or used invite code")
        } else {
            accounts.find { it.email == body.optString("username") && it.password == body.optString("password") }
                ?: return 401 to error("Invalid email or password")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        val user = JSONObject().put("id", account.id).put("username", account.email).put("email", account.email)
            .put("displayName", account.displayName).put("status", account.status)
        return 200 to JSONObject().put("token", token).put("status", account.status).put("user", user)
    }

    private fun connect(account: Account, body: JSONObject): Pair<Int, JSONObject> {
        if (account.status != "active") return 403 to error("Account is ${account.status}")
        val device = devices.getOrPut(body.getString("clientDeviceId")) {
            Device(devices.size + 1L, "10.77.0.${devices.size + 2}")
        }
        val sessionId = nextSession++
        sessions[sessionId] = account
        val endpoint = "vpn.portal.example:51820"
        val config = """
            |[Interface]
            |PrivateKey = ${KeyPair().privateKey.toBase64()}
            |Address = ${device.address}/32
            |
            |[Peer]
            |PublicKey = ${serverKeys.publicKey.toBase64()}
            |AllowedIPs = 10.77.0.0/24
            |Endpoint = $endpoint
            |""".trimMargin()
        return 200 to JSONObject().put("sessionId", sessionId).put("deviceId", device.id)
            .put("assignedIp", device.address).put("endpoint", endpoint).put("config", config)
    }

    private fun update(query: Map<String, String>): Pair<Int, JSONObject> {
        val current = query["current"] ?: return 400 to error("current is required")
        val release = releases[query["channel"]]
        val newer = release != null && compareVersions(release.version, current) > 0
        return 200 to JSONObject().put("updateAvailable", newer).put("current", current)
            .put("latest", release?.version ?: current).put("downloadUrl", release?.downloadUrl)
            .put("notes", release?.notes)
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun query(raw: String?) = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun error(text: String) = JSONObject().put("error", text)
}
