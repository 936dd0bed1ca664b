package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface GameEvent {

    @Serializable
    data class CityBuilt(val playerId: String, val vertex: VertexId) : GameEvent

    @Serializable
    data class DevCardBought(val playerId: String) : GameEvent

    @Serializable
    data class BankShortage(val resource: ResourceType) : GameEvent
}
