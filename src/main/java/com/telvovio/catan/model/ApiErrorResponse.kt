/*
 * Serializable error payload pairing an ErrorCode with an optional message that defaults to null
 * when absent.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorResponse(
    val code: ErrorCode,
    val message: String? = null,
)
