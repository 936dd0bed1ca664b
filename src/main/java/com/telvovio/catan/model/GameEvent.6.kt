package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Because it is sealed, a when used as an expression over GameEvent must handle every subtype
 * declared here.
 */
@Serializable
sealed interface GameEvent {
    object TurnEnded : GameEvent

    /**
     * The sum is stored as passed in; nothing here checks that it equals d1 + d2 (3 and 4 should
     * give 7).
     */
    @Serializable data class DiceRolled(val d1: Int, val d2: Int, val sum: Int) : GameEvent

    object SettlementPlaced: GameEvent

    @Serializable data class RoadBuilt(val playerId: String, val edge: EdgeId, val isFree: Boolean) : GameEvent
    object CityUpgraded : GameEvent

    // Resources handed out per player id
    @Serializable data class ResourcesProduced(val payouts: Map<String, Map<ResourceType, Int>>) : GameEvent

    data class PhaseChanged(val phase: TurnPhase?) : GameEvent

    object DevCardPlayed : GameEvent

    object RobberMoved : GameEvent

    // Invalid actions (e.g., placing on an occupied vertex) become events too:
    data class ActionRejected(val msg: String): GameEvent

    @Serializable data class ResourceStolen(val thiefId: String, val victimId: String, val hadCard: Boolean) : GameEvent
}
