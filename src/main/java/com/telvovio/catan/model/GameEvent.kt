package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Serializable events raised during a game.
 * Because it is sealed, a when used as an expression over GameEvent must handle every subtype
 * declared here.
 */
@Serializable
sealed interface GameEvent {
    @Serializable data class GameStarted(val gameId: String): GameEvent

    // --- Turn events ---

    @Serializable
    data class DiceRolled(
        val playerId: String,
        val die1: Int,
        val die2: Int,
    ) : GameEvent

    @Serializable
    data class TurnEnded(
        val previousPlayerId: String,
        val nextPlayerId: String,
        val turnNumber: Int,
    ) : GameEvent

    // Resources handed out per player id
    @Serializable data class ResourcesProduced(val payouts: Map<String, Map<ResourceType, Int>>) : GameEvent

    @Serializable
    data class BankShortage(val resource: ResourceType) : GameEvent

    // --- Building ---

    @Serializable
    data class SettlementBuilt(
        val playerId: String,
        val vertex: VertexId,
        val isSetup: Boolean,
    ) : GameEvent

    @Serializable
    data class CityBuilt(val playerId: String, val vertex: VertexId) : GameEvent

    @Serializable data class RoadBuilt(val playerId: String, val edge: EdgeId, val isFree: Boolean) : GameEvent

    // ── Development Cards ──────────────────────────────────────────────────────

    @Serializable
    data class DevCardBought(val playerId: String) : GameEvent

    @Serializable
    data class DevCardPlayed(
        val playerId: String,
        val cardType: DevCardType,
    ) : GameEvent

    @Serializable data class MonopolyClaimed(
        val playerId: String,
        val resource: ResourceType,
        val totalStolen: Int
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

    // --- The robber ---

    /**
     * Records only how many cards were discarded, not which resource types.
     */
    @Serializable data class PlayerDiscarded(
        val playerId: String,
        val count: Int
    ) : GameEvent

    @Serializable
    data class RobberMoved(val playerId: String, val hex: HexCoord) : GameEvent

    @Serializable data class ResourceStolen(val thiefId: String, val victimId: String, val hadCard: Boolean) : GameEvent

    // Robber deal events carry the ids of the players involved; an accepted deal also carries the resource traded.
    @Serializable
    data class RobberDealProposed(
        val fromPlayerId: String,
        val targetPlayerId: String,
        val threatenedHex: HexCoord,
        val requestedResource: ResourceType,
    ) : GameEvent

    @Serializable data class RobberDealAccepted(val fromPlayerId: String, val targetPlayerId: String, val resource: ResourceType) : GameEvent
    @Serializable data class RobberDealDeclined(val fromPlayerId: String, val targetPlayerId: String) : GameEvent

    // ── Trading ───────────────────────────────────────────────────────────────

    @Serializable
    data class MaritimeTradeExecuted(
        val playerId: String,
        val gave: ResourceType,
        val gaveAmount: Int,
        val received: ResourceType
    ) : GameEvent

    //  Domestic trade events
    @Serializable data class DomesticTradeProposed(val fromPlayerId: String): GameEvent
    /**
     * Payloads without gave or received still decode; those fields default to empty maps.
     */
    @Serializable data class DomesticTradeCompleted(
        val fromPlayerId: String, val partnerId: String,
        val gave: Map<ResourceType, Int> = emptyMap(), val received: Map<ResourceType, Int> = emptyMap(),
    ): GameEvent

    @Serializable
    data class DomesticTradeCancelled(
        val fromPlayerId: String,
    ) : GameEvent

    // --- Awards and victory ---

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
