package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** A domestic (player-to-player) trade proposal. */
@Serializable
data class DomesticTradeOffer(
    val id: String,
    val fromPlayerId: String,
    val offering: Map<ResourceType, Int>,
    val requesting: Map<ResourceType, Int>,
    val responses: Map<String, TradeOfferResponse> = emptyMap()
)
