package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {
    @Serializable
    data class RobberDealProposed(
        val fromPlayerId: String,
        val targetPlayerId: String,
        val threatenedHex: HexCoord,
        val requestedResource: ResourceType,
    ) : GameEvent

    @Serializable
    data class RobberMoved(val playerId: String, val hex: HexCoord) : GameEvent

}
