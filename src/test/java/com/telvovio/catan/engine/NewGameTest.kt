/*
 * Checks how BoardGenerator builds a game and how the reducer runs the setup rounds. The fixed
 * beginner board for three players is compared with its config, and random balanced boards are
 * checked over twenty seeds. The setup snake is replayed using the first legal choice each time,
 * and setup refusals are matched to their error codes.
 */
package com.telvovio.catan.engine

import com.telvovio.catan.model.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class NewGameTest {
    private val topo = BoardTopology.STANDARD
    private val config = GameConfig(
        players = listOf(
            PlayerSetupSpec("p1", "Ann", PlayerColor.RED),
            PlayerSetupSpec("p2", "Bob", PlayerColor.BLUE),
            PlayerSetupSpec("p3", "Cy", PlayerColor.ORANGE),
        ),
        boardMode = BoardMode.BEGINNER,
    )

    private fun ok(s: GameState, by: String, a: GameAction) =
        (GameReducer.reduce(s, by, a) as? ReduceResult.Success ?: error("$a refused")).newState

    private fun err(s: GameState, by: String, a: GameAction) =
        (GameReducer.reduce(s, by, a) as ReduceResult.Invalid).error

    @Test
    fun newGameFollowsItsConfig() {
        val game = BoardGenerator.createNewGame("g", config, Random(1))
        assertEquals(listOf("p1", "p2", "p3"), game.players.map { it.id })
        assertEquals(TurnPhase.SETUP_ROUND_1_SETTLEMENT, game.phase)
        // The beginner board is fixed: another seed gives the same tiles.
        assertEquals(game.tiles, BoardGenerator.createNewGame("h", config, Random(2)).tiles)
        assertEquals(TerrainType.DESERT, game.tiles.getValue(game.robberHex).terrain)
        assertEquals(ResourceType.entries.associateWith { 19 }, game.bankResources)
        // Twenty-five cards: 14 knights, 5 victory points and 2 of each progress card.
        assertEquals(
            mapOf(DevCardType.KNIGHT to 14, DevCardType.VICTORY_POINT to 5, DevCardType.ROAD_BUILDING to 2,
                DevCardType.YEAR_OF_PLENTY to 2, DevCardType.MONOPOLY to 2),
            game.devCardDeck.groupingBy { it }.eachCount(),
        )
        assertEquals(9, game.harbors.size)
        assertEquals(4, game.harbors.count { it.type == HarborType.GENERIC_3_TO_1 })
        assertEquals(HarborType.entries.toSet(), game.harbors.map { it.type }.toSet())
        // Nine harbours with two vertices each make 18, so a set of size 18 means no two harbours
        // share a vertex.
        assertEquals(18, game.harbors.flatMap { it.vertices.toList() }.toSet().size)

        val random = config.copy(boardMode = BoardMode.RANDOM_BALANCED,
            players = config.players + PlayerSetupSpec("p4", "Di", PlayerColor.WHITE))
        val boards = (1..20).map { BoardGenerator.createNewGame("r", random, Random(it)) }
        for (board in boards) {
            assertEquals(4, board.players.size)
            // Tokens 6 and 8 sit on exactly four hexes, and none of those hexes touches another.
            val high = board.tiles.values.filter { it.numberToken == 6 || it.numberToken == 8 }.map { it.coord }.toSet()
            assertEquals(4, high.size)
            assertTrue(high.none { h -> h.neighbors().any { it in high } })
            assertEquals(TerrainType.DESERT, board.tiles.getValue(board.robberHex).terrain)
        }
        assertNotEquals(boards[0].tiles, boards[1].tiles)
        // A two-player config is rejected with IllegalArgumentException.
        assertTrue(runCatching { BoardGenerator.createNewGame("x", config.copy(players = config.players.take(2))) }
            .exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun setupSnakesSettlementThenRoadAndRoundTwoPays() {
        var state = BoardGenerator.createNewGame("g", config, Random(1))
        val order = mutableListOf<String>()
        // Each pass places one settlement and then one road for the active player, until normal
        // play begins.
        while (state.phase != TurnPhase.PRE_ROLL) {
            val id = state.activePlayer.id
            order += id
            val roundTwo = state.phase == TurnPhase.SETUP_ROUND_2_SETTLEMENT
            val vertex = LegalMoves.legalInitialSettlementVertices(state).first()
            state = ok(state, id, GameAction.PlaceInitialSettlement(vertex))
            if (roundTwo) {
                // A second-round settlement pays one card per adjacent non-desert hex, and the
                // player's total must equal that count.
                val producing = topo.vertexToHexes.getValue(vertex).count { state.tiles.getValue(it).terrain != TerrainType.DESERT }
                assertEquals(producing, state.playerById(id)!!.totalResources())
            }
            state = ok(state, id, GameAction.PlaceInitialRoad(LegalMoves.legalInitialRoadEdges(state).first()))
        }
        // Snake order: p1 to p3, then back from p3 to p1, and p1 opens the first normal turn.
        assertEquals(listOf("p1", "p2", "p3", "p3", "p2", "p1"), order)
        assertEquals("p1", state.activePlayer.id)
    }

    @Test
    fun setupRefusals() {
        val start = BoardGenerator.createNewGame("g", config, Random(1))
        val vertex = VertexId(0, -1, VertexDir.S)
        assertEquals(ErrorCode.NOT_YOUR_TURN, err(start, "p2", GameAction.PlaceInitialSettlement(vertex)))
        val placed = ok(start, "p1", GameAction.PlaceInitialSettlement(vertex))
        // After a settlement the same player must place a road, so a second settlement is a phase
        // error.
        assertEquals(ErrorCode.WRONG_PHASE, err(placed, "p1", GameAction.PlaceInitialSettlement(VertexId(0, 2, VertexDir.S))))
        // Any edge that does not end at the new settlement is unconnected, since p1 has no roads
        // yet.
        val farEdge = topo.edges.first { vertex !in it.endpoints().toList() }
        assertEquals(ErrorCode.NOT_CONNECTED_TO_ROAD, err(placed, "p1", GameAction.PlaceInitialRoad(farEdge)))
        val roaded = ok(placed, "p1", GameAction.PlaceInitialRoad(topo.vertexToEdges.getValue(vertex).first()))
        val neighbour = topo.vertexToAdjacentVertices.getValue(vertex).first()
        // A vertex next to an existing settlement breaks the distance rule, whoever owns that
        // settlement.
        assertEquals(ErrorCode.DISTANCE_RULE_VIOLATION, err(roaded, "p2", GameAction.PlaceInitialSettlement(neighbour)))
    }
}
