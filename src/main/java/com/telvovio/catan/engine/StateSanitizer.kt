/*
 * Builds one player's view of a game. The viewer's own resources, development cards and total
 * points are copied out in full, while every player, the viewer included, appears only through
 * public counts. Longest-road lengths are computed once for all players up front, then looked up
 * while each player's summary is assembled. Board, bank, phase, trade and robber fields pass
 * through from the state unchanged. An unknown viewer id throws rather than producing a partial
 * view.
 */
package com.telvovio.catan.engine

import com.telvovio.catan.model.BuildingType
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.PublicPlayerInfo

/**
 * Creates a PlayerGameView for a specific player by hiding opponent hands
 * and hidden victory points.
 */
object StateSanitizer {
    fun forPlayer(state: GameState, viewerPlayerId: String): PlayerGameView {
        // Looking the viewer up first means an id outside the game fails with
        // IllegalStateException before any other work is done.
        val viewer = state.playerById(viewerPlayerId)
            ?: error("Viewer $viewerPlayerId not found in game ${state.gameId}")

        // Calculated once rather than inside the player loop, since each length runs a full search
        // over that player's road network.
        val roadLengths = LongestRoadCalculator.calculateAllRoadLengths(state)

        // Piece counts rescan the whole building and road maps for each player, so a player with
        // no pieces gets zeros.
        val publicPlayers = state.players.map { p ->
            val playerSettlements = state.buildings.values.count {
                it.ownerId == p.id && it.type == BuildingType.SETTLEMENT
            }
            val playerCities = state.buildings.values.count {
                it.ownerId == p.id && it.type == BuildingType.CITY
            }
            val playerRoads = state.roads.values.count { it == p.id }
            // Hands appear only as counts: resourceCount comes from totalResources(), and
            // unplayedDevCardCount adds newly bought cards to held ones. longestRoadLength is
            // recomputed here while hasLongestRoad reads the stored owner, so the two can
            // disagree.
            PublicPlayerInfo(
                id = p.id,
                displayName = p.displayName,
                color = p.color,
                isBot = p.isBot,
                botDifficulty = p.botDifficulty,
                resourceCount = p.totalResources(),
                unplayedDevCardCount = p.devCards.size + p.newlyBoughtDevCards.size,
                playedKnights = p.playedKnights,
                roadCount = playerRoads,
                settlementCount = playerSettlements,
                cityCount = playerCities,
                remainingRoads = p.remainingRoads,
                remainingSettlements = p.remainingSettlements,
                remainingCities = p.remainingCities,
                visibleVp = LegalMoves.visibleVp(state, p.id),
                longestRoadLength = roadLengths[p.id] ?: 0,
                hasLongestRoad = state.longestRoadOwnerId == p.id,
                hasLargestArmy = state.largestArmyOwnerId == p.id,
                connected = p.connected
            )
        }

        // Only the viewer's own fields carry card contents, and remainingDevDeckCount exposes the
        // deck's size but not its order.
        return PlayerGameView(
            gameId = state.gameId,
            viewerPlayerId = viewerPlayerId,
            viewerResources = viewer.resources,
            viewerDevCards = viewer.devCards,
            viewerNewlyBoughtDevCards = viewer.newlyBoughtDevCards,
            viewerTotalVp = LegalMoves.totalVp(state, viewerPlayerId),
            viewerPlayedDevCardThisTurn = viewer.playedDevCardThisTurn,
            players = publicPlayers,
            tiles = state.tiles,
            harbors = state.harbors,
            robberHex = state.robberHex,
            buildings = state.buildings,
            roads = state.roads,
            bankResources = state.bankResources,
            remainingDevDeckCount = state.devCardDeck.size,
            phase = state.phase,
            activePlayerId = state.activePlayer.id,
            turnNumber = state.turnNumber,
            lastDiceRoll = state.lastDiceRoll,
            pendingDiscardPlayerIds = state.pendingDiscardPlayerIds,
            roadBuildingRemaining = state.roadBuildingRemaining,
            activeTradeOffer = state.activeTradeOffer,
            longestRoadOwnerId = state.longestRoadOwnerId,
            longestRoadLength = state.longestRoadLength,
            largestArmyOwnerId = state.largestArmyOwnerId,
            largestArmySize = state.largestArmySize,
            winnerId = state.winnerId,
            victoryPointsTarget = state.config.victoryPointsTarget,
            friendlyRobber = state.config.friendlyRobber,
            robberDealsEnabled = state.config.robberDealsEnabled,
            activeRobberDeal = state.activeRobberDeal,
            robberShieldedPlayerIds = state.robberShieldedPlayerIds,
            robberDealOfferedTargetIds = state.robberDealOfferedTargetIds,
            version = state.version
        )
    }
}
