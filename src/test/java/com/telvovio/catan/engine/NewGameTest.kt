package com.telvovio.catan.engine

import com.telvovio.catan.model.BoardMode
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerSetupSpec
import com.telvovio.catan.model.TurnPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class NewGameTest {
    private val config = GameConfig(
        players = listOf(
            PlayerSetupSpec("p1", "Ann", PlayerColor.RED),
            PlayerSetupSpec("p2", "Bob", PlayerColor.BLUE),
            PlayerSetupSpec("p3", "Cy", PlayerColor.ORANGE),
        ),
        boardMode = BoardMode.BEGINNER,
    )

    @Test
    fun setupSettlementThenItsRoad() {
        var state = BoardGenerator.createNewGame("g", config, Random(1))
        assertEquals(19, state.tiles.size)
        assertEquals(TurnPhase.SETUP_ROUND_1_SETTLEMENT, state.phase)
        val vertex = LegalMoves.legalInitialSettlementVertices(state).first()
        state = (GameReducer.reduce(state, "p1", GameAction.PlaceInitialSettlement(vertex)) as ReduceResult.Success).newState
        val roads = LegalMoves.legalInitialRoadEdges(state)
        assertTrue(roads.isNotEmpty())
        state = (GameReducer.reduce(state, "p1", GameAction.PlaceInitialRoad(roads.first())) as ReduceResult.Success).newState
        assertEquals("p2", state.activePlayer.id)
    }
}
