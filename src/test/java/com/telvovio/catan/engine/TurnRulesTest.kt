/*
 * Checks turn play in the reducer: dice production, the 7 with discards, robber moves, steals and
 * robber deals, paid building, end of turn, longest road and reaching the target. Each case starts
 * from base, with p1 in the main turn and a settlement on home, and edits phase, buildings or
 * hands by copy. Rolls come from a seed picked by dice, so they repeat exactly.
 */
package com.telvovio.catan.engine

import com.telvovio.catan.model.*
import com.telvovio.catan.model.BuildingType.CITY
import com.telvovio.catan.model.BuildingType.SETTLEMENT
import com.telvovio.catan.model.ResourceType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.random.Random

/** Rolls, the 7 and the robber, building, end of turn, longest road and victory, on the beginner board. */
class TurnRulesTest {
    private val topo = BoardTopology.STANDARD
    private val hills = HexCoord(0, -1) // brick, token 6
    private val home = VertexId(0, -1, VertexDir.S) // hills, a forest and the desert
    private val config = GameConfig(
        listOf("p1", "p2", "p3").mapIndexed { i, id -> PlayerSetupSpec(id, id, PlayerColor.entries[i]) },
        BoardMode.BEGINNER,
    )

    /** Main turn of p1, who owns a settlement at [home]. */
    private fun base() = BoardGenerator.createNewGame("g", config, Random(1))
        .copy(phase = TurnPhase.MAIN_TURN, buildings = mapOf(home to Building("p1", SETTLEMENT)))

    /**
     * Map plus overwrites keys, so a given resource replaces its count instead of adding to it.
     */
    private fun GameState.give(id: String, vararg res: Pair<ResourceType, Int>) =
        copy(players = players.map { if (it.id == id) it.copy(resources = it.resources + res) else it })

    private fun ok(s: GameState, a: GameAction, by: String = s.activePlayer.id, rng: Random = Random(0)) =
        (GameReducer.reduce(s, by, a, rng) as? ReduceResult.Success ?: error("$a refused")).newState

    private fun err(s: GameState, a: GameAction, by: String = s.activePlayer.id) =
        (GameReducer.reduce(s, by, a) as ReduceResult.Invalid).error

    /** A seed whose first two dice add up to [sum], as the reducer draws them. */
    private fun dice(sum: Int) = Random((0..999).first { Random(it).run { nextInt(1, 7) + nextInt(1, 7) } == sum })

    @Test
    fun rollPaysSettlementOneCityTwoAndNothingUnderTheRobber() {
        val state = base().copy(
            phase = TurnPhase.PRE_ROLL,
            buildings = mapOf(home to Building("p1", SETTLEMENT), VertexId(0, -1, VertexDir.N) to Building("p2", CITY)),
        )
        val rolled = ok(state, GameAction.RollDice, rng = dice(6))
        assertEquals(TurnPhase.MAIN_TURN, rolled.phase)
        // A 6 on the hills pays p1's settlement 1 brick and p2's city 2, so the bank drops from 19
        // to 16.
        assertEquals(listOf(1, 2, 0), rolled.players.map { it.resourceCount(BRICK) })
        assertEquals(16, rolled.bankResources[BRICK])
        val robbed = ok(state.copy(robberHex = hills), GameAction.RollDice, rng = dice(6))
        assertEquals(listOf(0, 0, 0), robbed.players.map { it.totalResources() })
    }

    @Test
    fun sevenMakesBigHandsDiscardThenRobberMovesAndSteals() {
        val state = base().copy(phase = TurnPhase.PRE_ROLL, buildings = mapOf(home to Building("p2", SETTLEMENT)))
            .give("p2", BRICK to 4, LUMBER to 4).give("p3", WOOL to 2)
        val seven = ok(state, GameAction.RollDice, rng = dice(7))
        assertEquals(TurnPhase.ROBBER_DISCARD, seven.phase)
        assertEquals(setOf("p2"), seven.pendingDiscardPlayerIds)
        // p2 must give up 4 of its 8 cards, so 3 is refused.
        assertEquals(ErrorCode.INVALID_DISCARD_COUNT, err(seven, GameAction.DiscardResources(mapOf(BRICK to 3)), "p2"))
        val discarded = ok(seven, GameAction.DiscardResources(mapOf(BRICK to 2, LUMBER to 2)), "p2")
        assertEquals(TurnPhase.ROBBER_MOVE, discarded.phase)
        assertEquals(4, discarded.playerById("p2")!!.totalResources())
        assertEquals(ErrorCode.INVALID_HEX, err(discarded, GameAction.MoveRobber(discarded.robberHex)))
        val moved = ok(discarded, GameAction.MoveRobber(hills))
        assertEquals(TurnPhase.ROBBER_STEAL, moved.phase)
        // p3 has no building on the hills, so it cannot be robbed there.
        assertEquals(ErrorCode.INVALID_STEAL_TARGET, err(moved, GameAction.StealResource("p3")))
        val stolen = ok(moved, GameAction.StealResource("p2"))
        // One card passes from p2 (4 to 3) to p1 (0 to 1).
        assertEquals(listOf(1, 3), listOf("p1", "p2").map { stolen.playerById(it)!!.totalResources() })
        assertEquals(TurnPhase.MAIN_TURN, stolen.phase)
    }

    @Test
    fun robberDealAcceptedShieldsTargetDeclinedCannotBeAskedAgain() {
        val state = base().copy(phase = TurnPhase.ROBBER_MOVE, buildings = mapOf(home to Building("p2", SETTLEMENT)))
            .give("p2", BRICK to 2)
        val offered = ok(state, GameAction.ProposeRobberDeal("p2", hills, BRICK))
        val id = offered.activeRobberDeal!!.id
        assertEquals(ErrorCode.ROBBER_DEAL_ALREADY_ACTIVE, err(offered, GameAction.MoveRobber(hills)))
        val accepted = ok(offered, GameAction.RespondToRobberDeal(id, true), "p2")
        // Accepting hands one brick from p2 to p1. Moving the robber onto the hills is then
        // refused as shielded.
        assertEquals(listOf(1, 1), listOf("p1", "p2").map { accepted.playerById(it)!!.resourceCount(BRICK) })
        assertEquals(ErrorCode.ROBBER_DEAL_SHIELDED, err(accepted, GameAction.MoveRobber(hills)))
        val declined = ok(offered, GameAction.RespondToRobberDeal(id, false), "p2")
        assertNull(declined.activeRobberDeal)
        assertEquals(ErrorCode.ROBBER_DEAL_TARGET_ALREADY_ASKED, err(declined, GameAction.ProposeRobberDeal("p2", hills, BRICK)))
        // After a declined deal the robber can still go to the hills and lead to a steal.
        assertEquals(TurnPhase.ROBBER_STEAL, ok(declined, GameAction.MoveRobber(hills)).phase)
    }

    @Test
    fun buildRoadSettlementAndCityPayTheirCosts() {
        // The path runs home to mid to spot along two roads. spot, two edges from home, meets the
        // distance rule, while mid, one edge away, does not.
        val road1 = topo.vertexToEdges.getValue(home).first()
        val mid = topo.otherVertex(road1, home)
        val road2 = topo.vertexToEdges.getValue(mid).first { it != road1 }
        val spot = topo.otherVertex(road2, mid)
        val state = base().give("p1", LUMBER to 3, BRICK to 3, WOOL to 1, GRAIN to 3, ORE to 3)

        assertEquals(ErrorCode.WRONG_PHASE, err(state.copy(phase = TurnPhase.PRE_ROLL), GameAction.BuildRoad(road1)))
        // base gives p1 no resources, so even a connected road is unaffordable.
        assertEquals(ErrorCode.NOT_ENOUGH_RESOURCES, err(base(), GameAction.BuildRoad(road1)))
        // road2 starts at mid, which p1 reaches only after road1 is built.
        assertEquals(ErrorCode.NOT_CONNECTED_TO_ROAD, err(state, GameAction.BuildRoad(road2)))
        val roads = ok(ok(state, GameAction.BuildRoad(road1)), GameAction.BuildRoad(road2))
        assertEquals(1, roads.activePlayer.resourceCount(LUMBER))
        // Two roads cost 2 lumber and 2 brick, so p1 keeps 1 lumber and the bank goes from 19 to
        // 21.
        assertEquals(21, roads.bankResources[LUMBER])

        assertEquals(ErrorCode.DISTANCE_RULE_VIOLATION, err(roads, GameAction.BuildSettlement(mid)))
        assertEquals(ErrorCode.NOT_CONNECTED_TO_ROAD, err(roads, GameAction.BuildSettlement(VertexId(0, 2, VertexDir.S))))
        val settled = ok(roads, GameAction.BuildSettlement(spot))
        assertEquals(Building("p1", SETTLEMENT), settled.buildings[spot])
        // The settlement takes the last lumber, brick and wool plus one grain, leaving 2 grain and
        // 3 ore for the city.
        assertEquals(mapOf(LUMBER to 0, BRICK to 0, WOOL to 0, GRAIN to 2, ORE to 3), settled.activePlayer.resources)

        val city = ok(settled, GameAction.UpgradeToCity(home))
        assertEquals(CITY, city.buildings.getValue(home).type)
        // The city uses those 2 grain and 3 ore, so the new settlement can no longer be upgraded.
        assertEquals(0, city.activePlayer.totalResources())
        assertEquals(3, city.activePlayer.remainingCities)
        assertEquals(5, city.activePlayer.remainingSettlements)
        // Settlement at spot plus city at home: 1 + 2 = 3 points.
        assertEquals(3, LegalMoves.visibleVp(city, "p1"))
        assertEquals(ErrorCode.NOT_ENOUGH_RESOURCES, err(city, GameAction.UpgradeToCity(spot)))
    }

    @Test
    fun endTurnPassesToNextPlayerAndCountsRounds() {
        assertEquals(ErrorCode.WRONG_PHASE, err(base().copy(phase = TurnPhase.PRE_ROLL), GameAction.EndTurn))
        val next = ok(base(), GameAction.EndTurn)
        assertEquals("p2" to TurnPhase.PRE_ROLL, next.activePlayer.id to next.phase)
        assertEquals(ErrorCode.NOT_YOUR_TURN, err(next, GameAction.RollDice, "p1"))
        // From the last seat, EndTurn wraps to p1 and the turn number becomes 2.
        val wrapped = ok(base().copy(activePlayerIndex = 2), GameAction.EndTurn)
        assertEquals("p1" to 2, wrapped.activePlayer.id to wrapped.turnNumber)
    }

    @Test
    fun fifthRoadInARowTakesLongestRoad() {
        val ring = topo.hexToEdges.getValue(HexCoord(0, 0)) // consecutive edges of one hex form a path
        val state = base().copy(buildings = emptyMap(), roads = ring.take(4).associateWith { "p1" })
            .give("p1", LUMBER to 1, BRICK to 1)
        assertNull(state.longestRoadOwnerId)
        val built = ok(state, GameAction.BuildRoad(ring[4]))
        assertEquals("p1" to 5, built.longestRoadOwnerId to built.longestRoadLength)
        // p1 has no buildings, so both points come from the longest road.
        assertEquals(2, LegalMoves.visibleVp(built, "p1"))
    }

    @Test
    fun reachingTheTargetEndsTheGame() {
        // Target 3: two settlements give 2 points, and the city upgrade adds the third.
        val state = base().copy(config = config.copy(victoryPointsTarget = 3))
            .copy(buildings = mapOf(home to Building("p1", SETTLEMENT), VertexId(0, 2, VertexDir.S) to Building("p1", SETTLEMENT)))
            .give("p1", GRAIN to 2, ORE to 3)
        val won = ok(state, GameAction.UpgradeToCity(home))
        assertEquals(TurnPhase.GAME_OVER, won.phase)
        assertEquals("p1", won.winnerId)
        // Once the game is over, EndTurn is refused as a wrong phase.
        assertEquals(ErrorCode.WRONG_PHASE, err(won, GameAction.EndTurn))
    }
}
