/*
 * Holds a login reply's fields, all nullable and defaulting to null.
 */
package com.renrolio.link.data

data class LoginResponse(
    val token: String? = null,
    val error: String? = null,
    val status: String? = null,
    val user: UserInfo? = null
)
