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
    /** Spieler, die noch Karten abwerfen müssen. */
    val pendingDiscardPlayerIds: Set<String> = emptySet(),
    /** Phase, zu der nach dem Räuberzug zurückgekehrt wird. */
    val robberReturnPhase: TurnPhase = TurnPhase.MAIN_TURN,
    /** Offenes Räuber-Angebot. */
    val activeRobberDeal: RobberDealOffer? = null,
    /** Spieler, die vor dem Räuber geschützt sind. */
    val robberShieldedPlayerIds: Set<String> = emptySet(),
    /** Ziele, denen bereits ein Räuber-Angebot gemacht wurde. */
    val robberDealOfferedTargetIds: Set<String> = emptySet(),
    /** Noch freie Straßen aus der Straßenbau-Karte. */
    val roadBuildingRemaining: Int = 0,
    /** Gerade gesetzte Siedlung in der Aufbauphase, wartet auf Straße dazu. */
    val setupPendingSettlementVertex: VertexId? = null,
    /** Offenes Handelsangebot zwischen Spielern. */
    val activeTradeOffer: DomesticTradeOffer? = null,
    /** Anzahl der Handelsangebote in diesem Zug. */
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
