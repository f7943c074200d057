/*
 * Holds user details; id defaults to zero, and other fields default to null.
 */
package com.renrolio.link.data

data class UserInfo(
    val id: Long = 0L,
    val username: String? = null,
    val email: String? = null,
    val displayName: String? = null,
    val status: String? = null
)
