package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * A null passcode makes a table anyone can join; the host's name comes from the guest identity.
 */
@Serializable
data class CreateTableRequest(
    val name: String,
    val isListed: Boolean,
    val passcode: String?,
    val config: TableConfig,
)
