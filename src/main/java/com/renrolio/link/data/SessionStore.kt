/*
 * Persists one session as a JSON string under a single key in encrypted shared preferences, plus a
 * per-install client device id under a second key. save writes the session, and load reads it
 * back, returning null for a missing, unparsable or token-less entry. clear removes only the
 * session and leaves the device id in place. Writes go through apply, which updates memory at once
 * and disk in the background.
 */
package com.renrolio.link.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import org.json.JSONObject

class SessionStore(context: Context) {
    /**
     * Preference keys are encrypted with AES256-SIV and values with AES256-GCM, under a master key
     * held by the Android keystore.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "renrolio_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun load(): SessionData? {
        val raw = prefs.getString(KEY, null) ?: return null
        return try {
            // Malformed JSON throws here and is caught below, so load returns null instead of
            // failing.
            val json = JSONObject(raw)
            val data = SessionData(
                token = json.optString("token"),
                email = json.optString("email"),
                displayName = json.optString("displayName"),
                status = json.optString("status"),
                sessionId = json.optLongOrNull("sessionId"),
                deviceId = json.optLongOrNull("deviceId"),
                assignedIp = json.optStringOrNull("assignedIp")
            )
            // A blank token counts as no session; for example {"email":"a"} parses, but optString
            // gives an empty token, so load returns null.
            if (data.token.isNotBlank()) data else null
        } catch (err: Exception) {
            null
        }
    }

    fun save(data: SessionData) {
        val json = JSONObject()
            .put("token", data.token)
            .put("email", data.email)
            .put("displayName", data.displayName)
            .put("status", data.status)
        // Null ids and address are left out rather than written, so load reads them back as null.
        data.sessionId?.let { json.put("sessionId", it) }
        data.deviceId?.let { json.put("deviceId", it) }
        data.assignedIp?.let { json.put("assignedIp", it) }
        prefs.edit().putString(KEY, json.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    fun getOrCreateClientDeviceId(): String {
        // Trimming means a whitespace-only stored value is treated as missing and replaced.
        val existing = prefs.getString(DEVICE_ID_KEY, null)?.trim().orEmpty()
        if (existing.isNotBlank()) return existing
        // Gives "android-" followed by the 32 hex digits of a random UUID with its dashes removed.
        val created = "android-${UUID.randomUUID().toString().replace("-", "")}"
        prefs.edit().putString(DEVICE_ID_KEY, created).apply()
        return created
    }

    private fun JSONObject.optLongOrNull(name: String): Long? {
        // The has and isNull checks are needed because optLong alone returns 0 for a missing or
        // null field.
        return if (has(name) && !isNull(name)) optLong(name) else null
    }

    private fun JSONObject.optStringOrNull(name: String): String? {
        if (!has(name) || isNull(name)) return null
        // A blank string is also mapped to null.
        return optString(name).ifBlank { null }
    }

    companion object {
        private const val KEY = "session"
        private const val DEVICE_ID_KEY = "client_device_id"
    }
}
