/*
 * Holds a guest player's id, display name and token as a kotlinx-serializable value.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class GuestAuthResponse(
    val playerId: String,
    val displayName: String,
    val token: String
)
