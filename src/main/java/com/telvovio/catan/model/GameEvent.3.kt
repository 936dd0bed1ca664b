package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {
    @Serializable data class GameStarted(val gameId: String): GameEvent
    //  Domestic trade events
    @Serializable data class DomesticTradeProposed(val fromPlayerId: String): GameEvent
    /**
     * Payloads without gave or received still decode; those fields default to empty maps.
     */
    @Serializable data class DomesticTradeCompleted(
        val fromPlayerId: String, val partnerId: String,
        val gave: Map<ResourceType, Int> = emptyMap(), val received: Map<ResourceType, Int> = emptyMap(),
    ): GameEvent

}
