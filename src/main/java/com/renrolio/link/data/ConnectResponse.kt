/*
 * Holds the fields of a connect reply; every field defaults to zero or null, so any may be
 * omitted.
 */
package com.renrolio.link.data

data class ConnectResponse(
        val sessionId: Long = 0L,
        val deviceId: Long = 0L,
        val assignedIp: String? = null,
        val endpoint: String? = null,
        val config: String? = null,
        val error: String? = null
)
