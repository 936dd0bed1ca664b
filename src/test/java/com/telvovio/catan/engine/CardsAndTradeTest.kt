/*
 * Drives the game reducer through development cards, bank and harbour trades and trades between
 * players. Every case starts from a beginner-board game for three players. base puts p1 in the
 * main turn with one settlement and a chosen hand of cards, and give adds resources. ok and err
 * apply one action and return either the new state or the refusal code. Each result feeds the next
 * step, so later checks also confirm that earlier effects carry over.
 */
package com.telvovio.catan.engine

import com.telvovio.catan.model.*
import com.telvovio.catan.model.BuildingType.SETTLEMENT
import com.telvovio.catan.model.DevCardType.*
import com.telvovio.catan.model.ResourceType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.random.Random

/** Development cards, bank and harbour trade, and trades between players. */
class CardsAndTradeTest {
    private val home = VertexId(0, -1, VertexDir.S)
    private val config = GameConfig(
        listOf("p1", "p2", "p3").mapIndexed { i, id -> PlayerSetupSpec(id, id, PlayerColor.entries[i]) },
        BoardMode.BEGINNER,
    )

    /** Main turn of p1, who owns a settlement at [home] and holds [cards]. */
    private fun base(vararg cards: DevCardType) = BoardGenerator.createNewGame("g", config, Random(1)).let { g ->
        g.copy(phase = TurnPhase.MAIN_TURN, buildings = mapOf(home to Building("p1", SETTLEMENT)),
            players = g.players.map { if (it.id == "p1") it.copy(devCards = cards.toList()) else it })
    }

    /**
     * Adding pairs to a map replaces that resource's count rather than adding to it.
     */
    private fun GameState.give(id: String, vararg res: Pair<ResourceType, Int>) =
        copy(players = players.map { if (it.id == id) it.copy(resources = it.resources + res) else it })

    /**
     * Random(0) keeps any draw repeatable. A refused action fails the test and names the action.
     */
    private fun ok(s: GameState, a: GameAction, by: String = s.activePlayer.id) =
        (GameReducer.reduce(s, by, a, Random(0)) as? ReduceResult.Success ?: error("$a refused")).newState

    /**
     * Uses the reducer's default random. It fails with a cast error if the action is accepted.
     */
    private fun err(s: GameState, a: GameAction, by: String = s.activePlayer.id) =
        (GameReducer.reduce(s, by, a) as ReduceResult.Invalid).error

    @Test
    fun boughtCardWaitsForNextTurnAndVictoryPointCountsAtOnce() {
        // Buying takes one wool, one grain and one ore and draws the deck's first card. So 6
        // resources drop to 3, and the knight comes before the victory point.
        val state = base().give("p1", WOOL to 2, GRAIN to 2, ORE to 2).copy(devCardDeck = listOf(KNIGHT, VICTORY_POINT))
        val bought = ok(state, GameAction.BuyDevCard)
        assertEquals(listOf(KNIGHT), bought.activePlayer.newlyBoughtDevCards)
        assertEquals(listOf(VICTORY_POINT), bought.devCardDeck)
        assertEquals(3, bought.activePlayer.totalResources())
        assertEquals(ErrorCode.DEV_CARD_BOUGHT_THIS_TURN, err(bought, GameAction.PlayKnight))
        // Ending the turn moves the new card into p1's playable hand; p1 sits at index 0.
        assertEquals(listOf(KNIGHT), ok(bought, GameAction.EndTurn).players[0].devCards)

        val vp = ok(bought, GameAction.BuyDevCard)
        // Two points: one for the settlement and one for the victory point card, which p1 counts
        // but p2's view hides.
        assertEquals(2, LegalMoves.totalVp(vp, "p1"))
        assertEquals(2, StateSanitizer.forPlayer(vp, "p1").viewerTotalVp)
        assertEquals(1, StateSanitizer.forPlayer(vp, "p2").players[0].visibleVp) // hidden from others
        assertEquals(ErrorCode.DEV_DECK_EMPTY, err(vp, GameAction.BuyDevCard))
        assertEquals(ErrorCode.NO_DEV_CARD_AVAILABLE, err(base(VICTORY_POINT), GameAction.PlayMonopoly))
        // With the target lowered to 2, buying the card alone reaches it and ends the game.
        val won = ok(base().give("p1", WOOL to 1, GRAIN to 1, ORE to 1)
            .copy(config = config.copy(victoryPointsTarget = 2), devCardDeck = listOf(VICTORY_POINT)), GameAction.BuyDevCard)
        assertEquals(TurnPhase.GAME_OVER to "p1", won.phase to won.winnerId)
    }

    @Test
    fun thirdKnightTakesLargestArmyAndMovesTheRobber() {
        // Two knights are already played, so this one makes three and takes the largest army.
        val state = base(KNIGHT, KNIGHT).copy(phase = TurnPhase.PRE_ROLL)
            .let { s -> s.copy(players = s.players.map { if (it.id == "p1") it.copy(playedKnights = 2) else it }) }
        val knight = ok(state, GameAction.PlayKnight)
        assertEquals(TurnPhase.ROBBER_MOVE, knight.phase)
        assertEquals("p1" to 3, knight.largestArmyOwnerId to knight.largestArmySize)
        // One point for the settlement plus two for the largest army.
        assertEquals(3, LegalMoves.visibleVp(knight, "p1"))
        val moved = ok(knight, GameAction.MoveRobber(HexCoord(2, 0)))
        assertEquals(TurnPhase.PRE_ROLL, moved.phase)
        // Only one development card per turn, even with a second knight in hand.
        assertEquals(ErrorCode.DEV_CARD_LIMIT_REACHED, err(moved, GameAction.PlayKnight))
    }

    @Test
    fun roadBuildingYearOfPlentyAndMonopoly() {
        val roads = ok(base(ROAD_BUILDING), GameAction.PlayRoadBuilding)
        assertEquals(TurnPhase.ROAD_BUILDING_PLACEMENT to 2, roads.phase to roads.roadBuildingRemaining)
        val first = ok(roads, GameAction.BuildRoad(BoardTopology.STANDARD.vertexToEdges.getValue(home).first()))
        // The second road may be any legal edge; it is listed with ignoreResources because p1
        // holds nothing and the card pays.
        val second = ok(first, GameAction.BuildRoad(LegalMoves.legalRoadEdges(first, "p1", ignoreResources = true).first()))
        assertEquals(TurnPhase.MAIN_TURN, second.phase)
        assertEquals(2, second.roads.size)
        // Free roads take nothing from the bank.
        assertEquals(first.bankResources, second.bankResources)

        val plenty = ok(base(YEAR_OF_PLENTY, MONOPOLY), GameAction.PlayYearOfPlenty)
        assertEquals(TurnPhase.YEAR_OF_PLENTY_SELECT, plenty.phase)
        val picked = ok(plenty, GameAction.PickYearOfPlentyResources(ORE, ORE))
        assertEquals(2, picked.activePlayer.resourceCount(ORE))
        // The bank starts at 19 of each, so two ore picks leave 17.
        assertEquals(17, picked.bankResources[ORE])
        assertEquals(ErrorCode.DEV_CARD_LIMIT_REACHED, err(picked, GameAction.PlayMonopoly))
        // A bank with one card left can't pay a pick, so the card stays in hand.
        val oneLeft = base(YEAR_OF_PLENTY).let { s -> s.copy(bankResources = s.bankResources.mapValues { (r, _) -> if (r == ORE) 1 else 0 }) }
        assertEquals(ErrorCode.BANK_EMPTY, err(oneLeft, GameAction.PlayYearOfPlenty))

        val monopoly = ok(base(MONOPOLY).give("p2", WOOL to 2).give("p3", WOOL to 3, BRICK to 1), GameAction.PlayMonopoly)
        val claimed = ok(monopoly, GameAction.PickMonopolyResource(WOOL))
        // p1 collects 2 wool from p2 and 3 from p3, 5 in all. p3's brick stays put.
        assertEquals(listOf(5, 0, 0), claimed.players.map { it.resourceCount(WOOL) })
        assertEquals(1, claimed.playerById("p3")!!.resourceCount(BRICK))
    }

    @Test
    fun bankTradeUsesTheBestRateOnly() {
        val state = base().give("p1", LUMBER to 4, BRICK to 2)
        // Without a harbour only 4:1 is accepted. The 4:1 trade moves lumber 19 to 23 in the bank
        // and takes ore 19 to 18.
        assertEquals(ErrorCode.INVALID_TRADE_RATE, err(state, GameAction.MaritimeTrade(LUMBER, 3, ORE)))
        val fourToOne = ok(state, GameAction.MaritimeTrade(LUMBER, 4, ORE))
        assertEquals(0 to 1, fourToOne.activePlayer.resourceCount(LUMBER) to fourToOne.activePlayer.resourceCount(ORE))
        assertEquals(23 to 18, fourToOne.bankResources[LUMBER] to fourToOne.bankResources[ORE])

        // Settlements on a generic harbour vertex and a brick harbour vertex give p1 3:1 for
        // anything and 2:1 for brick.
        val generic = state.harbors.first { it.type == HarborType.GENERIC_3_TO_1 }.vertices.first
        val brick = state.harbors.first { it.type == HarborType.BRICK_2_TO_1 }.vertices.first
        val ported = state.copy(buildings = state.buildings +
            listOf(generic, brick).associateWith { Building("p1", SETTLEMENT) })
        // A rate worse than the best one available is refused, even though p1 could pay it.
        assertEquals(ErrorCode.INVALID_TRADE_RATE, err(ported, GameAction.MaritimeTrade(LUMBER, 4, ORE)))
        assertEquals(1, ok(ported, GameAction.MaritimeTrade(LUMBER, 3, ORE)).activePlayer.resourceCount(LUMBER))
        assertEquals(0, ok(ported, GameAction.MaritimeTrade(BRICK, 2, ORE)).activePlayer.resourceCount(BRICK))
    }

    @Test
    fun playerTradeIsProposedAnsweredAndFinalizedOrCancelled() {
        val state = base().give("p1", LUMBER to 1).give("p2", ORE to 1)
        val proposed = ok(state, GameAction.ProposeDomesticTrade(mapOf(LUMBER to 1), mapOf(ORE to 1)))
        val id = proposed.activeTradeOffer!!.id
        // p3 holds no ore, so it cannot accept.
        assertEquals(ErrorCode.PARTNER_CANNOT_AFFORD, err(proposed, GameAction.RespondToTrade(id, true), "p3"))
        val answered = ok(ok(proposed, GameAction.RespondToTrade(id, true), "p2"), GameAction.RespondToTrade(id, false), "p3")
        assertEquals(ErrorCode.PARTNER_DID_NOT_ACCEPT, err(answered, GameAction.FinalizeDomesticTrade(id, "p3")))
        val done = ok(answered, GameAction.FinalizeDomesticTrade(id, "p2"))
        assertEquals(mapOf(LUMBER to 0, ORE to 1), done.playerById("p1")!!.resources.filterKeys { it == LUMBER || it == ORE })
        assertEquals(mapOf(LUMBER to 1, ORE to 0), done.playerById("p2")!!.resources.filterKeys { it == LUMBER || it == ORE })
        assertNull(done.activeTradeOffer)
        // Cancelling straight from the proposed state, before any answer, also clears the offer.
        assertNull(ok(proposed, GameAction.CancelDomesticTrade(id)).activeTradeOffer)
    }
}
