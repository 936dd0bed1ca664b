/*
 * Serializable snapshot of one game as seen by a single player, pairing that viewer's own hand,
 * dev cards and victory points with per-player public summaries, the shared board, bank, turn
 * phase, award holders and chosen rule options. The two members below derive values from these
 * stored fields rather than adding new state.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Game state as seen by one player, identified by [viewerPlayerId].
 */
@Serializable
data class PlayerGameView(
    val gameId: String,
    val viewerPlayerId: String,
    // The viewer's full hand details.
    val viewerResources: Map<ResourceType, Int>,
    val viewerDevCards: List<DevCardType>,
    val viewerNewlyBoughtDevCards: List<DevCardType>,
    val viewerTotalVp: Int,
    val viewerPlayedDevCardThisTurn: Boolean,
    // Public per-player summary.
    val players: List<PublicPlayerInfo>,
    // Shared board state.
    val tiles: Map<HexCoord, HexTile>,
    val harbors: List<Harbor>,
    val robberHex: HexCoord,
    val buildings: Map<VertexId, Building>,
    val roads: Map<EdgeId, String>,
    val bankResources: Map<ResourceType, Int>,
    val remainingDevDeckCount: Int,
    // Phase / turn state.
    val phase: TurnPhase,
    val activePlayerId: String,
    val turnNumber: Int,
    val lastDiceRoll: Pair<Int, Int>?,
    val pendingDiscardPlayerIds: Set<String>,
    val roadBuildingRemaining: Int,
    val activeTradeOffer: DomesticTradeOffer?,
    val longestRoadOwnerId: String?,
    val longestRoadLength: Int,
    val largestArmyOwnerId: String?,
    val largestArmySize: Int,
    val winnerId: String?,
    // Selected rule-set options.
    val victoryPointsTarget: Int,
    val friendlyRobber: Boolean,
    val robberDealsEnabled: Boolean = true,
    val activeRobberDeal: RobberDealOffer? = null,
    val robberShieldedPlayerIds: Set<String> = emptySet(),
    val robberDealOfferedTargetIds: Set<String> = emptySet(),
    val version: Long,
) {
    /**
     * Getter-only with no backing field, so kotlinx.serialization leaves it out of the encoded
     * form and recomputes it from activePlayerId on each read.
     */
    val isViewerTurn: Boolean get() = activePlayerId == viewerPlayerId

    /**
     * Throws NoSuchElementException when players holds no entry whose id equals viewerPlayerId; if
     * several match, the earliest one in list order is returned.
     */
    fun viewerInfo(): PublicPlayerInfo = players.first { it.id == viewerPlayerId }
}
