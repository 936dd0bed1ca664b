package com.telvovio.catan.model

import kotlinx.serialization.Serializable

// The base interface class.
@Serializable
sealed interface GameEvent {
    // A notification that a player has been awarded the Largest Army
    @Serializable
    data class LargestArmyUpdated(val newOwnerId: String?, val size: Int) : GameEvent

    // A notification that a player has been awarded the Longest Road
    @Serializable
    data class LongestRoadUpdated(val newOwnerId: String?, val length: Int) : GameEvent

    // A notification that someone has won the game
    @Serializable
    data class GameWon(val winnerId: String, val totalVp: Int) : GameEvent
}
