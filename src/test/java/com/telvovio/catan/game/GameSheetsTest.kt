/*
 * Exercises the game screen's sheets and dialogs: development cards, bank and player trades, the
 * seven's discard and robber deal, reactions, the log and the pass-and-play curtain. Each case
 * saves a GameState built from annsTurn, reshapes hands with withHand, and opens the game through
 * Home's Resume. The test then taps the UI and checks the save the session writes back, not only
 * the screen. Fast bots are switched on before each test and off after it.
 */
package com.telvovio.catan.game

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.MainActivity
import com.telvovio.catan.engine.LegalMoves
import com.telvovio.catan.game.GameDriver.Companion.setUpGame
import com.telvovio.catan.game.GameDriver.Companion.withHand
import com.telvovio.catan.model.*
import com.telvovio.catan.model.DevCardType.*
import com.telvovio.catan.model.ResourceType.*
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The game screen's sheets and dialogs, on games saved for each case and opened with Resume. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GameSheetsTest {
    /**
     * StandardTestDispatcher queues coroutine effects so they run on the test thread when the
     * clock or idling lets them.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val game = GameDriver(rule)
    /**
     * A set-up game at Ann's roll, copied into MAIN_TURN so it skips the roll.
     */
    private val annsTurn = setUpGame().copy(phase = TurnPhase.MAIN_TURN)

    @Before fun fastBots() = game.settings(fastBots = true)
    /**
     * Turning fast bots off after every test keeps the stored setting from leaking into later
     * tests.
     */
    @After fun restoreDefaults() = game.settings(fastBots = false)

    private fun ann() = game.saved().players[0]
    /**
     * Reads the saved game and drops zero counts, so it compares equal to maps naming only held
     * resources, such as {ORE=3}.
     */
    private fun hand(id: Int = 0) = game.saved().players[id].resources.filterValues { it > 0 }

    /** Resumes [state], plays the [index]th card of the sheet the dock's [devButton] opens, awaits [then]. */
    private fun play(state: GameState, devButton: String, then: String, index: Int = 0) {
        game.resume(state)
        // The dock button can be on screen before it is enabled, so the click waits for it.
        game.await { game.enabled(devButton) }
        game.open(devButton, "Play")
        // index picks among the sheet's Play buttons in node order.
        game.choose("Play", index)
        game.await { game.has(then) }
    }

    /**
     * One hand per card kind, in separate resumed games, because only one card may be played per
     * turn.
     */
    @Test
    fun eachDevelopmentCardIsPlayedFromTheSheet() {
        // A knight bought from the Build choice waits for the next turn.
        game.resume(annsTurn.copy(devCardDeck = listOf(KNIGHT)).withHand("p0", WOOL to 1, GRAIN to 1, ORE to 1, cards = listOf(YEAR_OF_PLENTY, MONOPOLY))
            .withHand("p1", ORE to 2).withHand("p2", ORE to 1))
        game.await { game.enabled("Build") }
        // Ann holds exactly a card's cost of one wool, one grain and one ore, and the deck holds a
        // single KNIGHT, so the purchase is known in advance.
        game.open("Build", "Development card")
        game.choose("Development card")
        game.await { ann().newlyBoughtDevCards == listOf(KNIGHT) }
        game.open("3", "Bought this turn")
        // The third Play button plays the monopoly. Buying emptied Ann's hand, so claiming Ore
        // takes Ben's 2 and Cy's 1 and leaves her ORE to 3.
        game.choose("Play", 2)
        game.await { game.has("Choose a resource to claim") }
        game.choose("Ore")
        game.choose("Confirm")
        game.await { hand() == mapOf(ORE to 3) }
        // One card a turn: the second is refused, with the rule's message.
        game.open("2", "Play")
        game.choose("Play", 1)
        game.await { game.has("Only one development card per turn.") }
        game.leave()

        play(annsTurn.withHand("p0", cards = listOf(YEAR_OF_PLENTY)), "1", "Choose two resources")
        // Year of Plenty: choosing Brick twice takes two from the bank into an empty hand.
        repeat(2) { game.choose("Brick") }
        game.choose("Confirm")
        game.await { hand() == mapOf(BRICK to 2) }
        game.leave()

        play(annsTurn.withHand("p0", cards = listOf(ROAD_BUILDING)), "1", "Free roads left: 2")
        game.placeOnBoard()
        game.await { game.has("Free roads left: 1") }
        game.placeOnBoard()
        // Four roads for p0: the two from setup plus the two free ones.
        game.await { game.saved().roads.values.count { it == "p0" } == 4 }
        game.leave()

        // The knight is played before the roll, from the dock's "Dev cards (1)" button, and moving
        // the robber follows.
        play(annsTurn.copy(phase = TurnPhase.PRE_ROLL).withHand("p0", cards = listOf(KNIGHT)), "Dev cards (1)", "Move the robber")
        game.placeOnBoard()
        game.await { game.saved().phase != TurnPhase.ROBBER_MOVE }
        // A steal dialog only comes up when the robber's new hex has someone to rob, so it is
        // answered only then.
        if (game.saved().phase == TurnPhase.ROBBER_STEAL) game.chooseInDialog()
        game.await { game.saved().phase == TurnPhase.PRE_ROLL && ann().playedKnights == 1 }
    }

    @Test
    fun bankTradeAndOffersBetweenPlayers() {
        val state = annsTurn.withHand("p0", LUMBER to 4, WOOL to 1).withHand("p1", ORE to 1).withHand("p2", ORE to 1)
        // The rate is taken from the same rule code the engine uses, so the test holds whatever
        // harbour Ann has. At 4:1, all four lumber go.
        val rate = LegalMoves.bestMaritimeRate(state, "p0", LUMBER)
        game.resume(state)
        game.await { game.enabled("Trade") }
        game.open("Trade", "Bank")
        game.choose("Lumber", 0)
        // Give and get rows share labels, so index 0 is the give row's Lumber and index 1 the get
        // row's Ore.
        game.choose("Ore", 1)
        game.choose("Trade $rate:1")
        // Zero counts are dropped, so a rate of 4 expects {WOOL=1, ORE=1}.
        game.await { hand() == mapOf(LUMBER to 4 - rate, WOOL to 1, ORE to 1).filterValues { it > 0 } }

        game.choose("Players")
        game.choose("Wool", 0)
        game.choose("Ore", 1)
        game.choose("Offer")
        game.await { game.has("Trade with Ben") }
        game.choose("Trade with Ben")
        // Closing the trade with Ben moves Ann's wool to Ben and his ore to her, so she then holds
        // 2 ore.
        game.await { hand(1) == mapOf(WOOL to 1) && hand()[ORE] == 2 }
        pressBack() // closes the sheet
        game.leave()

        // Ben's offer to Ann: she accepts and Ben closes the trade with her.
        val offer = DomesticTradeOffer("t1", "p1", mapOf(WOOL to 1), mapOf(LUMBER to 1), mapOf("p0" to TradeOfferResponse.PENDING, "p2" to TradeOfferResponse.DECLINED))
        // Ben is active with an open offer; Cy has already declined, so only Ann's answer is
        // pending.
        game.resume(annsTurn.copy(activePlayerIndex = 1, activeTradeOffer = offer).withHand("p0", LUMBER to 1).withHand("p1", WOOL to 1))
        rule.onNodeWithText("Ben offers 1 Wool for 1 Lumber").assertExists()
        game.choose("Accept")
        game.await { hand() == mapOf(WOOL to 1) }
    }

    @Test
    fun sevenDiscardRobberDealStealLogAndEmoji() {
        // A roll of 3 and 4 makes a seven. Ann holds 9 cards, so she must discard 4, half rounded
        // down.
        game.resume(annsTurn.copy(phase = TurnPhase.ROBBER_DISCARD, pendingDiscardPlayerIds = setOf("p0"), lastDiceRoll = 3 to 4)
            .withHand("p0", LUMBER to 3, BRICK to 3, WOOL to 3).withHand("p1", ORE to 2).withHand("p2", GRAIN to 2))
        rule.onNodeWithText("Discard 4 cards").assertExists()
        repeat(3) { game.choose("Lumber") }
        // Three cards picked is one short, so Discard stays disabled until the fourth.
        rule.onNodeWithText("Discard").assertIsNotEnabled()
        game.choose("Brick")
        rule.onNodeWithText("Discard").assertIsEnabled().performClick()
        // Losing 3 lumber and 1 brick leaves BRICK to 2 and WOOL to 3.
        game.await { game.saved().phase == TurnPhase.ROBBER_MOVE && hand() == mapOf(BRICK to 2, WOOL to 3) }

        // The scan stops at a hex that offers the robber deal instead of Confirm.
        game.tapBoardUntil("Demand tribute")
        game.choose("Demand tribute")
        // The first clickable node of the deal dialog picks the target; Grain and Confirm then set
        // the demanded resource.
        game.chooseInDialog()
        game.chooseInDialog("Grain")
        game.chooseInDialog("Confirm")
        // The deal is settled once none is active and a target is on record. The robber still has
        // to be placed.
        game.await { game.saved().activeRobberDeal == null && game.saved().robberDealOfferedTargetIds.isNotEmpty() }
        game.placeOnBoard()
        game.await { game.saved().phase != TurnPhase.ROBBER_MOVE }
        if (game.saved().phase == TurnPhase.ROBBER_STEAL) game.chooseInDialog()
        game.await { game.saved().phase == TurnPhase.MAIN_TURN }

        rule.onNodeWithContentDescription("Send a reaction").performClick()
        game.choose("👍")
        game.await { game.has("👍 Ann") }
        rule.onNodeWithContentDescription("Game log").performClick()
        game.await { game.has("Game log") }
        // Each step above must have left a line in the log.
        listOf("discarded 4 cards", "moved the robber", "for one Grain to keep the robber away").forEach {
            rule.onNodeWithText(it, substring = true).assertExists()
        }
        pressBack()
        game.leave()

        // Ben, on the robber's move, asks Ann for a lumber: she pays it.
        val deal = RobberDealOffer("d1", "p1", "p0", annsTurn.robberHex, LUMBER)
        // Ben is active in ROBBER_MOVE with a deal that asks Ann, who holds one lumber, for a
        // lumber.
        game.resume(annsTurn.copy(phase = TurnPhase.ROBBER_MOVE, activePlayerIndex = 1, activeRobberDeal = deal).withHand("p0", LUMBER to 1))
        rule.onNodeWithText("Ben asks you for one Lumber to keep the robber away").assertExists()
        game.choose("Accept")
        // Paying empties Ann's hand, and the test expects Ben's lumber count to be 1.
        game.await { hand().isEmpty() && hand(1)[LUMBER] == 1 }
    }

    @Test
    fun passAndPlayHidesTheBoardUntilTheNextPlayerIsReady() {
        // With humans = 2, Ann and Ben are people and Cy is a bot, so ending Ann's turn hands the
        // device over.
        game.resume(setUpGame(humans = 2).copy(phase = TurnPhase.MAIN_TURN))
        game.await { game.enabled("End turn") }
        game.choose("End turn")
        game.await { game.has("Pass the device to Ben") }
        // The curtain hides the board until Ben confirms he holds the device.
        rule.onNodeWithTag("game_board").assertDoesNotExist()
        game.choose("I'm Ben")
        rule.onNodeWithText("Ben to roll").assertExists()
        rule.onNodeWithTag("game_board").assertExists()
    }
}
