package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Immutable snapshot of one game: every field is a val, so a change means a new instance made with
 * copy(). Fields with defaults may be missing from serialized input and then take those defaults.
 */
@Serializable
data class GameState(
    val gameId: String,
    val config: GameConfig,
    val tiles: Map<HexCoord, HexTile>,
    val harbors: List<Harbor>,
    val robberHex: HexCoord,
    val buildings: Map<VertexId, Building> = emptyMap(),
    val roads: Map<EdgeId, String> = emptyMap(), // edgeId -> playerId
    val players: List<PlayerState>,
    val bankResources: Map<ResourceType, Int>,
    val devCardDeck: List<DevCardType>,
    val phase: TurnPhase,
    val activePlayerIndex: Int = 0,
    val turnNumber: Int = 1,
    val lastDiceRoll: Pair<Int, Int>? = null,
    /** Players who still have to discard cards. */
    val pendingDiscardPlayerIds: Set<String> = emptySet(),
    /** Phase to return to after the robber has moved. */
    val robberReturnPhase: TurnPhase = TurnPhase.MAIN_TURN,
    /** Open robber deal offer. */
    val activeRobberDeal: RobberDealOffer? = null,
    /** Players shielded from the robber. */
    val robberShieldedPlayerIds: Set<String> = emptySet(),
    /** Targets already offered a robber deal. */
    val robberDealOfferedTargetIds: Set<String> = emptySet(),
    /** Free roads still to place from a road building card. */
    val roadBuildingRemaining: Int = 0,
    /** Settlement just placed during setup, waiting for its road. */
    val setupPendingSettlementVertex: VertexId? = null,
    /** Open trade offer between players. */
    val activeTradeOffer: DomesticTradeOffer? = null,
    /** Number of trade offers made this turn. */
    val tradeProposalsThisTurn: Int = 0,
    val longestRoadOwnerId: String? = null,
    val longestRoadLength: Int = 0,
    val largestArmyOwnerId: String? = null,
    val largestArmySize: Int = 0,
    val winnerId: String? = null,
    val version: Long = 0
) {
    /**
     * Throws IndexOutOfBoundsException when activePlayerIndex is outside 0 until players.size,
     * including when players is empty.
     */
    val activePlayer: PlayerState
        get() = players[activePlayerIndex]

    /**
     * Returns null when no player has this id; if ids repeat, the first in list order wins.
     */
    fun playerById(id: String) = players.firstOrNull { it.id == id }
}
