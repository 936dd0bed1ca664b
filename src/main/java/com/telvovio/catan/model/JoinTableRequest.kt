/*
 * Serializable request holding an optional passcode, null when not supplied.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding succeed when the passcode is absent.
 */
@Serializable
data class JoinTableRequest(
    val passcode: String? = null,
)
