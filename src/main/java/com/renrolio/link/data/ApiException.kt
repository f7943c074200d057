/*
 * Failure from the API, with an optional account status string.
 */
package com.renrolio.link.data

class ApiException(
    message: String,
    val status: String? = null,
) : Exception(message)
