/*
 * Holds an update-check reply; absent fields default to false or null.
 */
package com.renrolio.link.data

data class UpdateResponse(
    val updateAvailable: Boolean = false,
    val current: String? = null,
    val latest: String? = null,
    val downloadUrl: String? = null,
    val notes: String? = null
)
