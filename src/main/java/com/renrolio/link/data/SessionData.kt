/*
 * Holds a stored session: text fields default to empty strings, while ids and address default to
 * null.
 */
package com.renrolio.link.data

data class SessionData(
    val token: String = "",
    val email: String = "",
    val displayName: String = "",
    val status: String = "",
    val sessionId: Long? = null,
    val deviceId: Long? = null,
    val assignedIp: String? = null
)
