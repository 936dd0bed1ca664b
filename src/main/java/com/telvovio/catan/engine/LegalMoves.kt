package com.telvovio.catan.engine

import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.BuildingType
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.PlayerState
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.model.VertexId

/**
 * Pure, stateless queries over [GameState] + [BoardTopology] answering "what
 * is legal right now?".
 */
object LegalMoves {

    private val topology = BoardTopology.STANDARD

    // ---- Build costs ----

    val ROAD_COST = mapOf(ResourceType.LUMBER to 1, ResourceType.BRICK to 1)
    val SETTLEMENT_COST = mapOf(
        ResourceType.LUMBER to 1, ResourceType.BRICK to 1,
        ResourceType.WOOL to 1, ResourceType.GRAIN to 1,
    )
    val CITY_COST = mapOf(ResourceType.GRAIN to 2, ResourceType.ORE to 3)
    val DEV_CARD_COST = mapOf(
        ResourceType.WOOL to 1, ResourceType.GRAIN to 1, ResourceType.ORE to 1,
    )

    /**
     * An empty cost map is always affordable.
     */
    fun canAfford(player: PlayerState, cost: Map<ResourceType, Int>): Boolean =
        cost.all { (res, amt) -> player.resourceCount(res) >= amt }

    // ---- Build placement ----

    /** The distance rule: no building on a vertex already occupied or adjacent to one that's occupied. */
    fun obeysDistanceRule(state: GameState, vertex: VertexId): Boolean {
        if (vertex in state.buildings) return false
        return topology.vertexToAdjacentVertices.getValue(vertex).none { it in state.buildings }
    }

    fun legalInitialSettlementVertices(state: GameState): Set<VertexId> =
        topology.vertices.filterTo(mutableSetOf()) { obeysDistanceRule(state, it) }

    /** During setup, the one road you must place is on an edge touching the settlement you just placed. */
    fun legalInitialRoadEdges(state: GameState): Set<EdgeId> {
        // With no pending setup settlement there is nothing to attach a road to, so no edge is
        // legal.
        val anchor = state.setupPendingSettlementVertex ?: return emptySet()
        return topology.vertexToEdges.getValue(anchor).filterTo(mutableSetOf()) { it !in state.roads }
    }

    // ---- Mid-game build placement ----

    /** Mid-game settlement placement: must obey the distance rule and attach to one of your own roads. */
    fun legalSettlementVertices(state: GameState, playerId: String): Set<VertexId> {
        val player = state.playerById(playerId) ?: return emptySet()
        if (player.remainingSettlements <= 0) return emptySet()
        return topology.vertices.filterTo(mutableSetOf()) { vertex ->
            obeysDistanceRule(state, vertex) &&
                topology.vertexToEdges.getValue(vertex).any { state.roads[it] == playerId }
        }
    }

    /**
     * Cities only replace your own settlements, so the distance rule needs no check here.
     */
    fun legalCityVertices(state: GameState, playerId: String): Set<VertexId> {
        val player = state.playerById(playerId) ?: return emptySet()
        if (player.remainingCities <= 0) return emptySet()
        return state.buildings
            .filterValues { it.ownerId == playerId && it.type == BuildingType.SETTLEMENT }
            .keys
    }

    /**
     * Legal road-building placement on an empty edge touching your own
     * network (road, settlement, or city). `ignoreResources` skips the cost check.
     */
    fun legalRoadEdges(
        state: GameState,
        playerId: String,
        ignoreResources: Boolean = false,
    ): Set<EdgeId> {
        val player = state.playerById(playerId) ?: return emptySet()
        if (player.remainingRoads <= 0) return emptySet()
        if (!ignoreResources && !canAfford(player, ROAD_COST)) return emptySet()
        return topology.edges.filterTo(mutableSetOf()) { edge ->
            if (state.roads.containsKey(edge)) return@filterTo false
            val (a, b) = topology.edgeToVertices.getValue(edge)
            isVertexConnectedForRoad(state, playerId, a) || isVertexConnectedForRoad(state, playerId, b)
        }
    }

    private fun isVertexConnectedForRoad(state: GameState, playerId: String, vertex: VertexId): Boolean {
        val building = state.buildings[vertex]
        // Another player's building on this vertex blocks extending through it, even when one of
        // your own roads ends there.
        if (building != null) return building.ownerId == playerId
        return topology.vertexToEdges.getValue(vertex).any { state.roads[it] == playerId }
    }

    // ---- Robber ----

    fun legalRobberHexes(state: GameState): Set<HexCoord> = topology.landHexSet.filterTo(mutableSetOf()) { hex ->
        if (hex == state.robberHex) return@filterTo false
        // The active player's own buildings never make a hex off-limits, because they are dropped
        // before the shield and friendly-robber checks.
        val victims = topology.hexToVertices.getValue(hex)
            .mapNotNull { state.buildings[it]?.ownerId }
            .distinct()
            .filter { it != state.activePlayer.id }
        // Robber deals: hexes touching a shielded player are off-limits.
        if (victims.any { it in state.robberShieldedPlayerIds }) return@filterTo false
        if (!state.config.friendlyRobber) return@filterTo true
        // Friendly robber: players with 2 or fewer visible VP can't be targeted
        victims.all { visibleVp(state, it) > 2 }
    }

    /** Robber deals: players on [hex] who may be offered a robber deal by [moverId]. */
    fun eligibleRobberDealTargets(state: GameState, hex: HexCoord, moverId: String): List<String> {
        if (!state.config.robberDealsEnabled) return emptyList()
        if (state.phase != TurnPhase.ROBBER_MOVE || state.activeRobberDeal != null) return emptyList()
        // Rejecting an illegal hex here means a deal can never be offered on a hex the robber
        // couldn't be moved to.
        if (hex !in legalRobberHexes(state)) return emptyList()
        return topology.hexToVertices.getValue(hex)
            .mapNotNull { state.buildings[it]?.ownerId }
            .distinct()
            .filter { victimId ->
                victimId != moverId &&
                    victimId !in state.robberShieldedPlayerIds &&
                    victimId !in state.robberDealOfferedTargetIds &&
                    (state.playerById(victimId)?.totalResources() ?: 0) > 0 &&
                    // shielding the victim must still leave some legal robber hex.
                    legalRobberHexes(
                        state.copy(robberShieldedPlayerIds = state.robberShieldedPlayerIds + victimId),
                    ).isNotEmpty()
            }
    }

    /** Players with a building on [hex], other than [thiefId], who hold at least one resource. */
    fun eligibleRobberVictims(state: GameState, hex: HexCoord, thiefId: String): List<String> =
        topology.hexToVertices.getValue(hex)
            .mapNotNull { state.buildings[it]?.ownerId }
            .distinct()
            .filter { it != thiefId && (state.playerById(it)?.totalResources() ?: 0) > 0 }

    // ---- Maritime ----

    /** Best effective rate for trading [give] to the bank/ports, defaulting to 4. */
    fun bestMaritimeRate(state: GameState, playerId: String, give: ResourceType): Int {
        val playerVertices = state.buildings.filterValues { it.ownerId == playerId }.keys
        var best = 4
        for (harbor in state.harbors) {
            val (v1, v2) = harbor.vertices
            if (v1 !in playerVertices && v2 !in playerVertices) continue
            when (harbor.type.specificResource) {
                // A port for this exact resource gives the best possible rate, so the search stops
                // at the first one found.
                give -> return 2
                // A generic port gives 3:1; the loop keeps going in case a 2:1 port for this
                // resource also touches the player.
                null -> best = minOf(best, 3)
                else -> {}
            }
        }
        return best
    }

    // ---- Victory & resource math ----

    /** Visible VP: buildings, longest road, largest army. Excludes hidden VP cards. */
    fun visibleVp(state: GameState, playerId: String): Int {
        var vp = 0
        for (building in state.buildings.values) {
            if (building.ownerId != playerId) continue
            // A city is worth 2 VP and a settlement 1.
            vp += if (building.type == BuildingType.CITY) 2 else 1
        }
        if (state.longestRoadOwnerId == playerId) vp += 2
        if (state.largestArmyOwnerId == playerId) vp += 2
        return vp
    }

    fun totalVp(state: GameState, playerId: String): Int {
        // An unknown player counts as having no hidden VP cards.
        val hiddenVp = state.playerById(playerId)?.victoryPointCards() ?: 0
        return visibleVp(state, playerId) + hiddenVp
    }

    /**
     * Number of two-dice combinations ("pips") that roll [numberToken];
     * 0 for no token or any other value.
     */
    fun resourcePips(numberToken: Int?): Int = when (numberToken) {
        // Counts out of 36 two-dice outcomes, e.g. 6 comes from 1+5, 2+4, 3+3, 4+2 and 5+1, which
        // is 5. A 7 returns 0 because it isn't listed.
        6, 8 -> 5
        5, 9 -> 4
        4, 10 -> 3
        3, 11 -> 2
        2, 12 -> 1
        else -> 0
    }
}
