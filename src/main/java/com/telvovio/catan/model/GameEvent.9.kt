package com.telvovio.catan.model

import kotlinx.serialization.Serializable

    /**
     * Serializable events raised during a game.
     */
    @Serializable
    sealed interface GameEvent {
        @Serializable
        data class DiceRolled(val playerId: String, val value: Int) : GameEvent

        @Serializable
        data class ScriptedRoll(val playerId: String, val total: Int) : GameEvent

        @Serializable
        data class SettlementBuilt(
            val playerId: String,
            val vertex: VertexId,
            val isSetup: Boolean,
        ) : GameEvent

        @Serializable
        data class TurnEnded(
            val previousPlayerId: String,
            val nextPlayerId: String,
            val turnNumber: Int,
        ) : GameEvent

        /**
         * Nothing here stops first and second from naming the same resource.
         */
        @Serializable
        data class YearOfPlentyClaimed(
            val playerId: String,
            val first: ResourceType,
            val second: ResourceType,
        ) : GameEvent
    }
