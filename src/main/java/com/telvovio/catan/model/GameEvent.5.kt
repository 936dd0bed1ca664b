package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
/**
 * Sealed hierarchy of game events.
 */
sealed interface GameEvent {
    // ── Trading ───────────────────────────────────────────────────────────────

    @Serializable
    data class MaritimeTradeExecuted(
        val playerId: String,
        val gave: ResourceType,
        val gaveAmount: Int,
        val received: ResourceType
    ) : GameEvent

    // ── Development Cards ──────────────────────────────────────────────────────

    @Serializable data class MonopolyClaimed(
        val playerId: String,
        val resource: ResourceType,
        val totalStolen: Int
    ) : GameEvent

    /**
     * Records only how many cards were discarded, not which resource types.
     */
    @Serializable data class PlayerDiscarded(
        val playerId: String,
        val count: Int
    ) : GameEvent

}
