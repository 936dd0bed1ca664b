package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {

    // --- Turn events ---

    @Serializable
    data class DiceRolled(
        val playerId: String,
        val die1: Int,
        val die2: Int,
    ) : GameEvent

    @Serializable
    data class DevCardPlayed(
        val playerId: String,
        val cardType: DevCardType,
    ) : GameEvent

    // --- Trade events ---

    @Serializable
    data class DomesticTradeCancelled(
        val fromPlayerId: String,
    ) : GameEvent

}
