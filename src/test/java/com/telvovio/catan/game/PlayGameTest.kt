/*
 * Plays games through MainActivity as a user would: a Quick play game from setup to the bots'
 * turns, a resumed game that builds and survives a rotation, a winning city, and a bot's hidden
 * victory point card on game over. Progress is read from the saved game through GameDriver. The
 * test steps the compose clock and polls while bots move on other threads.
 */
package com.telvovio.catan.game

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.MainActivity
import com.telvovio.catan.game.GameDriver.Companion.withHand
import com.telvovio.catan.model.DevCardType.VICTORY_POINT
import com.telvovio.catan.model.ResourceType.BRICK
import com.telvovio.catan.model.ResourceType.GRAIN
import com.telvovio.catan.model.ResourceType.LUMBER
import com.telvovio.catan.model.ResourceType.ORE
import com.telvovio.catan.model.TurnPhase
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Games through MainActivity: a new one from Quick play, a resumed one, and leaving one. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PlayGameTest {
    // Effects resume on the test thread, as on the device's main thread (Resume loads on IO, then
    // navigates); the default unconfined dispatcher would navigate from the IO thread.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val game = GameDriver(rule)

    @Before fun fastBots() = game.settings(fastBots = true)
    @After fun restoreDefaults() = game.settings(fastBots = false)

    /**
     * True when the save shows seat 0, Ann, active in the given phase. The wait covers the bots'
     * placements in between.
     */
    private fun annPlays(phase: TurnPhase) = game.saved().let { it.phase == phase && it.activePlayerIndex == 0 }

    @Test
    fun quickPlaySetupRollAndTheBotsTurns() {
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Quick play").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("3 players").performClick()
        rule.onNodeWithText("Start game").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Place a settlement").assertExists()
        game.placeOnBoard()
        game.await { game.has("Place a road") }
        game.placeOnBoard()
        game.await { annPlays(TurnPhase.SETUP_ROUND_2_SETTLEMENT) }
        game.placeOnBoard()
        game.await { annPlays(TurnPhase.SETUP_ROUND_2_ROAD) }
        game.placeOnBoard()
        game.await { game.has("Roll dice") }
        val setUp = game.saved()
        // Each of the three players owns two buildings after setup, giving [2, 2, 2] in seat
        // order.
        assertEquals(listOf(2, 2, 2), setUp.players.map { p -> setUp.buildings.values.count { it.ownerId == p.id } })
        rule.onNodeWithText("Roll dice").performClick()
        game.await { game.saved().phase != TurnPhase.PRE_ROLL }
        // A 7: move the robber, then rob a neighbour if there is one.
        if (game.saved().phase == TurnPhase.ROBBER_MOVE) {
            game.placeOnBoard()
            game.await { game.saved().phase != TurnPhase.ROBBER_MOVE }
        }
        // Checked outside the seven branch as well; the dialog is answered only if a steal is
        // pending.
        if (game.saved().phase == TurnPhase.ROBBER_STEAL) game.chooseInDialog()
        game.await { game.enabled("End turn") }
        rule.onNodeWithText("End turn").performClick()
        // Bot 1 plays its turn; an offer or robber deal it makes to the human is turned down.
        game.await {
            // Declining inside the wait condition keeps Ben's turn from waiting on Ann. The wait
            // ends when seat 2, Cy, is active.
            if (game.has("Decline")) game.choose("Decline")
            game.saved().activePlayerIndex == 2
        }
    }

    @Test
    fun resumedGameContinuesAndLeavingItStopsTheBots() {
        // One lumber and one brick is exactly a road's cost, so after building Ann's total is 0.
        val start = GameDriver.setUpGame().withHand("p0", LUMBER to 1, BRICK to 1).copy(phase = TurnPhase.MAIN_TURN)
        game.resume(start)
        rule.onNodeWithText("Ann's turn").assertExists()
        game.await { game.enabled("Build") }
        rule.onNodeWithText("Build").performClick()
        rule.onNodeWithText("Road").performClick()
        game.placeOnBoard()
        game.await { game.saved().roads.size == start.roads.size + 1 }
        assertEquals(0, game.saved().players[0].totalResources())
        rule.onNodeWithText("End turn").performClick()
        game.await { game.saved().activePlayerIndex == 1 }
        // Turning the device keeps the game on screen and its bots playing.
        RuntimeEnvironment.setQualifiers("+land")
        val turned = game.saved().version
        game.await { game.saved().version > turned }
        rule.onNodeWithTag("game_board").assertExists()

        game.leave()
        // Half a second lets a step already under way finish. The version must then hold for 3 s,
        // meaning no bot moved.
        Thread.sleep(500)
        val left = game.saved().version
        Thread.sleep(3_000)
        assertEquals(left, game.saved().version)
    }

    @Test
    fun theWinningCityEndsTheGameAndLeadsBackHome() {
        // Three ore and two grain pay for a city. With the target at 3, Ann's 2 settlement points
        // plus the upgrade's 1 should end the game.
        val start = GameDriver.setUpGame().withHand("p0", ORE to 3, GRAIN to 2)
        game.resume(start.copy(phase = TurnPhase.MAIN_TURN, config = start.config.copy(victoryPointsTarget = 3)))
        game.await { game.enabled("Build") }
        rule.onNodeWithText("Build").performClick()
        game.choose("City")
        game.placeOnBoard()
        game.await { game.has("Back to home") }
        game.choose("Back to home")
        game.await { game.has("Quick play") }
        // The finished game's save was cleared, so Home offers no Resume.
        assertFalse(game.has("Resume"))
    }

    @Test
    fun aBotsHiddenVictoryPointCardCountsOnTheGameOverScreen() {
        // Ben holds a hidden victory point card. With the target at 3, his 2 settlements plus the
        // card reach it, and the test expects game over right after Ann ends her turn.
        val start = GameDriver.setUpGame().withHand("p1", cards = listOf(VICTORY_POINT))
        game.resume(start.copy(phase = TurnPhase.MAIN_TURN, config = start.config.copy(victoryPointsTarget = 3)))
        game.await { game.enabled("End turn") }
        rule.onNodeWithText("End turn").performClick()
        game.await { game.has("Back to home") }
        rule.mainClock.advanceTimeBy(1_000)
        // "3 VP" shows the hidden card counted on the game over screen: 2 settlements plus 1.
        rule.onNodeWithText("3 VP").assertExists()
    }
}
