/*
 * Holds, as read-only values with defaults, the sign-in and tunnel flags, account details,
 * assigned address, message or error text, VPN-permission need and offered update details.
 */
package com.renrolio.link

data class UiState(
    val loading: Boolean = false,
    val signedIn: Boolean = false,
    val connected: Boolean = false,
    val email: String = "",
    val displayName: String = "",
    val status: String = "",
    val assignedIp: String? = null,
    val message: String? = null,
    val error: String? = null,
    val needsVpnPermission: Boolean = false,
    val updateAvailable: Boolean = false,
    val updateLatest: String? = null,
    val updateUrl: String? = null,
    val updateNotes: String? = null,
)
