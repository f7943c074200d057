/*
 * Wraps the portal's JSON API over OkHttp: sign-in by password or invite code, VPN connect and
 * disconnect, and an update check. Each public call builds a JSONObject, sends it through post or
 * get, and gets back the HTTP code with the parsed body. The public calls then map fields into
 * response types and throw ApiException on a non-2xx code or a missing required field. The bearer
 * token lives in one shared field, set by the constructor or setToken. The login calls never store
 * the token they receive, so the caller must pass it to setToken before connect or disconnect can
 * authenticate.
 */
package com.renrolio.link.data

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(token: String? = null) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so a token set on one thread is seen by requests built on another; each request
     * copies it once, so a concurrent change cannot split one request.
     */
    @Volatile
    private var authToken: String? = token

    fun setToken(token: String?) {
        authToken = token
    }

    /**
     * The email goes out under the "username" key.
     */
    fun login(email: String, password: String): LoginResponse =
        postLogin(
            JSONObject()
                .put("username", email)
                .put("password", password)
                .put("deviceName", deviceName()),
        )

    fun loginInvite(inviteCode: String): LoginResponse =
        postLogin(
            JSONObject()
                .put("inviteCode", inviteCode)
                .put("deviceName", deviceName()),
        )

    /**
     * Absent ids fall back to optLong's default of 0. A 2xx reply without a config still throws,
     * so a returned response always carries a non-blank config.
     */
    fun connect(clientDeviceId: String): ConnectResponse {
        val body = JSONObject()
            .put("deviceName", deviceName())
            .put("clientDeviceId", clientDeviceId)
        val (status, json) = post("api/vpn/connect", body)
        val res = ConnectResponse(
            sessionId = json.optLong("sessionId"),
            deviceId = json.optLong("deviceId"),
            assignedIp = json.optStringOrNull("assignedIp"),
            endpoint = json.optStringOrNull("endpoint"),
            config = json.optStringOrNull("config"),
            error = json.optStringOrNull("error"),
        )
        // The server's own error text wins; with none, a 503 reads "Connect failed (503)".
        if (status !in 200..299) {
            throw ApiException(res.error ?: "Connect failed ($status)")
        }
        if (res.config.isNullOrBlank()) {
            throw ApiException("Server returned empty VPN config")
        }
        return res
    }

    /**
     * Null ids are left out, so two nulls send an empty object; on success the reply body is
     * ignored.
     */
    fun disconnect(sessionId: Long?, deviceId: Long?) {
        val body = JSONObject()
        sessionId?.let { body.put("sessionId", it) }
        deviceId?.let { body.put("deviceId", it) }
        val (status, json) = post("api/vpn/disconnect", body)
        if (status !in 200..299) {
            throw ApiException(json.optStringOrNull("error") ?: "Disconnect failed ($status)")
        }
    }

    /**
     * The query reports this build's version and the android channel; a missing updateAvailable
     * reads as false.
     */
    fun checkUpdate(): UpdateResponse {
        val (status, json) = get("api/update?current=${AppSettings.APP_VERSION}&channel=android")
        if (status !in 200..299) {
            throw ApiException(json.optStringOrNull("error") ?: "Update check failed ($status)")
        }
        return UpdateResponse(
            updateAvailable = json.optBoolean("updateAvailable", false),
            current = json.optStringOrNull("current"),
            latest = json.optStringOrNull("latest"),
            downloadUrl = json.optStringOrNull("downloadUrl"),
            notes = json.optStringOrNull("notes"),
        )
    }

    /**
     * Status is taken from the top level, else from user.status, and is attached to every
     * ApiException here so callers can read it on failure.
     */
    private fun postLogin(body: JSONObject): LoginResponse {
        val (status, json) = post("api/auth/login", body)
        val user = json.optJSONObject("user")
        val res = LoginResponse(
            token = json.optStringOrNull("token"),
            error = json.optStringOrNull("error"),
            status = json.optStringOrNull("status") ?: user?.optStringOrNull("status"),
            user = user?.let {
                UserInfo(
                    id = it.optLong("id"),
                    username = it.optStringOrNull("username"),
                    email = it.optStringOrNull("email"),
                    displayName = it.optStringOrNull("displayName"),
                    status = it.optStringOrNull("status"),
                )
            },
        )
        if (status !in 200..299) {
            throw ApiException(res.error ?: "Login failed ($status)", res.status)
        }
        // A 2xx reply with a blank or absent token is still treated as a failed login.
        if (res.token.isNullOrBlank()) {
            throw ApiException(res.error ?: "No token returned", res.status)
        }
        return res
    }

    // Joins the base URL and a relative API path with exactly one slash.
    private fun apiUrl(path: String): String =
        AppSettings.API_BASE_URL.trimEnd('/') + "/" + path.trimStart('/')

    /**
     * Turns any reply into a code and an object: a blank body gives an empty object, and text that
     * is not JSON, such as an HTML error page, is wrapped as {"error": text}.
     */
    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val req = Request.Builder()
            .url(apiUrl(path))
            .header("User-Agent", "${AppSettings.TUNNEL_NAME}-Android/${AppSettings.APP_VERSION}")
            .post(body.toString().toRequestBody(JSON))
            .apply {
                val token = authToken
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()

        // execute blocks the calling thread, and network failures surface as IOException, not
        // ApiException; use closes the response after the body is read.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val json = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (_: Exception) {
                JSONObject().put("error", text.ifBlank { "HTTP ${resp.code}" })
            }
            return resp.code to json
        }
    }

    /**
     * Same as post, but sends no body.
     */
    private fun get(path: String): Pair<Int, JSONObject> {
        val req = Request.Builder()
            .url(apiUrl(path))
            .header("User-Agent", "${AppSettings.TUNNEL_NAME}-Android/${AppSettings.APP_VERSION}")
            .get()
            .apply {
                val token = authToken
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()

        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val json = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (_: Exception) {
                JSONObject().put("error", text.ifBlank { "HTTP ${resp.code}" })
            }
            return resp.code to json
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        fun deviceName(): String = "Android · ${Build.MODEL}"

        /**
         * Absent keys, JSON null and blank strings all become null; numbers or booleans come back
         * in their string form.
         */
        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
    }
}
