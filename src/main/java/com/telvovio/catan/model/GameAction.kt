/*
 * Defines every move a player can submit as a closed, serializable set of values, grouped by game
 * phase. Because the interface is sealed, a `when` over it can cover all cases, and
 * kotlinx.serialization encodes subtypes polymorphically. No action carries the acting player's
 * id, so the sender is identified outside these values.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Every input to the game flow.
 */
@Serializable
sealed interface GameAction {
    // --- Setup phase ---
    @Serializable
    data class PlaceInitialSettlement(val vertex: VertexId) : GameAction
    @Serializable
    data class PlaceInitialRoad(val edge: EdgeId) : GameAction

    // --- Main phase ---
    @Serializable
    data object RollDice : GameAction
    @Serializable
    data object EndTurn : GameAction

    @Serializable
    data class BuildRoad(val edge: EdgeId) : GameAction
    @Serializable
    data class BuildSettlement(val vertex: VertexId) : GameAction
    @Serializable
    data class UpgradeToCity(val vertex: VertexId) : GameAction
    @Serializable
    data object BuyDevCard : GameAction

    /**
     * Nothing here limits giveAmount, so as far as this type goes it may be zero or negative.
     */
    @Serializable
    data class MaritimeTrade(
        val give: ResourceType,
        val giveAmount: Int,
        val receive: ResourceType,
    ) : GameAction

    /**
     * A proposal carries no offerId. The offerId that later responses, finalization and
     * cancellation quote is assigned outside this type.
     */
    @Serializable
    data class ProposeDomesticTrade(
        val offering: Map<ResourceType, Int>,
        val requesting: Map<ResourceType, Int>,
    ) : GameAction

    @Serializable
    data class RespondToTrade(val offerId: String, val accept: Boolean) : GameAction

    /** Closes the trade offer with the chosen partner. */
    @Serializable
    data class FinalizeDomesticTrade(val offerId: String, val partnerPlayerId: String) : GameAction

    @Serializable
    data class CancelDomesticTrade(val offerId: String) : GameAction

    // --- Dev cards ---
    @Serializable
    data object PlayKnight : GameAction
    @Serializable
    data object PlayRoadBuilding : GameAction
    /**
     * Carries no resources. The two picks arrive later in a separate PickYearOfPlentyResources
     * action.
     */
    @Serializable
    data object PlayYearOfPlenty : GameAction
    /**
     * Carries no resource. The chosen type arrives later in PickMonopolyResource.
     */
    @Serializable
    data object PlayMonopoly : GameAction

    // --- Robber and discards ---
    @Serializable
    data class DiscardResources(val resources: Map<ResourceType, Int>) : GameAction
    /**
     * Maps each resource type to the number discarded.
     */
    @Serializable
    data class MoveRobber(val hex: HexCoord) : GameAction
    @Serializable
    data class StealResource(val victimPlayerId: String) : GameAction

    /**
     * Names the target, the hex the robber threatens and the resource requested in return. The
     * deal is answered or cancelled by offerId.
     */
    @Serializable
    data class ProposeRobberDeal(
        val targetPlayerId: String,
        val threatenedHex: HexCoord,
        val requestedResource: ResourceType,
    ) : GameAction

    @Serializable
    data class RespondToRobberDeal(val offerId: String, val accept: Boolean) : GameAction
    @Serializable
    data class CancelRobberDeal(val offerId: String) : GameAction

    // --- Dev card choices ---
    @Serializable
    data class PickYearOfPlentyResources(val first: ResourceType, val second: ResourceType) : GameAction
    @Serializable
    data class PickMonopolyResource(val resource: ResourceType) : GameAction
}
