/*
 * Immutable serializable record tying two player ids to a hex coordinate and a resource type,
 * identified by id.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class RobberDealOffer(
    val id: String,
    val fromPlayerId: String,
    val targetPlayerId: String,
    val threatenedHex: HexCoord,
    val requestedResource: ResourceType
)
