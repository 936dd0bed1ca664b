package com.telvovio.catan.model

import kotlinx.serialization.Serializable

// Robber deal events carry the ids of the players involved; an accepted deal also carries the resource traded.
@Serializable
sealed interface GameEvent {

    @Serializable data class RobberDealAccepted(val fromPlayerId: String, val targetPlayerId: String, val resource: ResourceType) : GameEvent
    @Serializable data class RobberDealDeclined(val fromPlayerId: String, val targetPlayerId: String) : GameEvent

}
