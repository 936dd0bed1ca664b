/*
 * Drives TutorialGameSession directly, without UI, using a Random that makes every roll a seven.
 * It places the human's opening settlement and road, skips the guide, rolls, and discards half the
 * hand. Then it offers a robber deal to a bot and checks that the bot has already answered when
 * submit returns. view and game read the session's current player view on every call; game
 * rebuilds a state LegalMoves can work on from it.
 */
package com.telvovio.catan.tutorial

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.engine.LegalMoves
import com.telvovio.catan.game.GameViewModel
import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.persistence.GameSaveRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class TutorialSessionTest {
    /** Plays like Random(7), except that every roll is 3 + 4. */
    private val sevens = object : Random() {
        val base = Random(7)
        var die = 4
        // Every other draw is delegated, so apart from dice the game plays as Random(7) would.
        override fun nextBits(bitCount: Int) = base.nextBits(bitCount)
        // die starts at 4, and each 1-until-7 call returns 7 minus the last value and stores it.
        // Calls therefore give 3, 4, 3, 4, and each pair of dice sums to 7.
        override fun nextInt(from: Int, until: Int) =
            if (from == 1 && until == 7) (7 - die).also { die = it } else base.nextInt(from, until)
    }

    @Test
    fun aBotAnswersTheRobberDealThePlayerOffers() = runBlocking<Unit> {
        val repository = GameSaveRepository(ApplicationProvider.getApplicationContext())
        // A zero bot delay lets the session's bot moves and answers go ahead without any wait.
        val session = TutorialGameSession("Ada", repository, botDelayMs = 0, rng = sevens)
        fun view() = session.playerView.value
        fun game() = GameViewModel.viewToPseudoGameState(view())
        try {
            // Guided setup: the session plays the rest of it, then the guide is skipped before the roll.
            val home = LegalMoves.legalInitialSettlementVertices(game()).first()
            session.submit(GameAction.PlaceInitialSettlement(home))
            session.submit(GameAction.PlaceInitialRoad(BoardTopology.STANDARD.vertexToEdges.getValue(home).first()))
            session.skipTutorial()
            session.submit(GameAction.RollDice)
            // The topped-up hand is over seven cards: discard half of it.
            var owed = view().viewerResources.values.sum() / 2
            // Each resource gives min(count, owed) in map order, and owed drops by that much, so
            // exactly the half is given. For example, with brick 3 and wood 2 and owed 4, brick
            // gives 3, wood 1 and the rest 0.
            session.submit(GameAction.DiscardResources(view().viewerResources.mapValues { (_, n) ->
                minOf(n, owed).also { owed -= it }
            }))
            assertEquals(TurnPhase.ROBBER_MOVE, view().phase)

            // Takes the first legal robber hex that has at least one player eligible for a deal.
            val hex = LegalMoves.legalRobberHexes(game()).first { GameViewModel.eligibleRobberDealTargets(view(), it).isNotEmpty() }
            val bot = GameViewModel.eligibleRobberDealTargets(view(), hex).first()
            // The resource named in the offer is simply the first enum entry.
            session.submit(GameAction.ProposeRobberDeal(bot.id, hex, ResourceType.entries.first()))

            // The bot has answered: the deal was made and is no longer waiting.
            assertTrue(bot.id in view().robberDealOfferedTargetIds)
            assertNull(view().activeRobberDeal)
            assertEquals(TurnPhase.ROBBER_MOVE, view().phase)
        } finally {
            // close runs in finally so the session is shut down even when an assertion fails.
            session.close()
        }
    }
}
