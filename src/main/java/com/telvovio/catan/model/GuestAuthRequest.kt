/*
 * Serializable guest sign-in payload carrying a display name and an optional existing token that
 * defaults to null.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class GuestAuthRequest(
    val displayName: String,
    val existingToken: String? = null,
)
