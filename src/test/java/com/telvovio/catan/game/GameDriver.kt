package com.telvovio.catan.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.telvovio.catan.MainActivity
import com.telvovio.catan.ai.BotFactory
import com.telvovio.catan.engine.BoardGenerator
import com.telvovio.catan.engine.GameReducer
import com.telvovio.catan.engine.ReduceResult
import com.telvovio.catan.model.*
import kotlinx.coroutines.runBlocking
import kotlin.random.Random

/** Drives the game screen of MainActivity: saved games, the board, waiting for the bots. */
class GameDriver(private val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    private val container get() = rule.activity.container

    fun settings(fastBots: Boolean) = runBlocking {
        container.settingsRepository.updateProfileAndPreferences("Player", true, true, fastBots, true)
    }

    fun saved() = runBlocking { container.gameSaveRepository.loadGame() }!!
    fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun enabled(text: String) = rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    /** Bots play on other threads: let time pass, and frames and the main looper run, until [done]. */
    fun await(ms: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out in ${saved().phase} of player ${saved().activePlayerIndex}" }
            Thread.sleep(100)
            rule.mainClock.advanceTimeByFrame()
        }
    }

    /** Saves [state] and opens it with Home's Resume. */
    fun resume(state: GameState) {
        runBlocking { container.gameSaveRepository.saveGame(state) }
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Resume").performClick()
        await { rule.onAllNodes(hasTestTag("game_board")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Back to Home, once no dialog waits for an answer. */
    fun leave() {
        await { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        pressBack()
        await { has("Quick play") }
    }

    /** Taps the middle of the board on a grid until [shows] appears (a legal place is picked). */
    fun tapBoardUntil(shows: String = "Confirm") {
        val board = rule.onNodeWithTag("game_board")
        val size = board.fetchSemanticsNode().size
        for (y in size.height / 4 until size.height * 3 / 4 step 80) for (x in 40 until size.width step 80) {
            board.performTouchInput { click(Offset(x.toFloat(), y.toFloat())) }
            if (has(shows)) return
        }
        error("nothing to pick on the board")
    }

    fun placeOnBoard() {
        tapBoardUntil()
        rule.onNodeWithText("Confirm").performClick()
    }

    /** Clicks the [index]th clickable node showing [text] (sheets and dialogs come after the screen). */
    fun choose(text: String, index: Int = 0) = rule.onAllNodes(hasText(text) and hasClickAction())[index].performClick()

    /** Clicks [button] and waits for the sheet or dialog that [shows] a text. */
    fun open(button: String, shows: String) {
        choose(button)
        await { has(shows) }
    }

    /** Clicks the [index]th clickable node of the open dialog, or the one showing [text]. */
    fun chooseInDialog(text: String? = null, index: Int = 0) =
        rule.onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction() and (text?.let(::hasText) ?: hasClickAction()))[index].performClick()

    companion object {
        /** A 3-player beginner game past its setup, at Ann's roll; the first [humans] seats are people. */
        fun setUpGame(humans: Int = 1): GameState {
            val config = GameConfig(
                listOf("Ann", "Ben", "Cy").mapIndexed { i, name ->
                    PlayerSetupSpec("p$i", name, PlayerColor.entries[i], i >= humans, BotDifficulty.EASY.takeIf { i >= humans })
                },
                BoardMode.BEGINNER,
            )
            val rng = Random(7)
            var state = BoardGenerator.createNewGame("t", config, rng)
            val bot = BotFactory.forDifficulty(BotDifficulty.EASY)
            while (state.phase != TurnPhase.PRE_ROLL) {
                val id = state.activePlayer.id
                state = (GameReducer.reduce(state, id, bot.chooseAction(state, id, rng), rng) as ReduceResult.Success).newState
            }
            return state
        }

        fun GameState.withHand(
            id: String, vararg res: Pair<ResourceType, Int>, cards: List<DevCardType> = emptyList(), bought: List<DevCardType> = emptyList(),
        ) = copy(players = players.map {
            if (it.id != id) it else it.copy(resources = ResourceType.entries.associateWith { 0 } + res, devCards = cards, newlyBoughtDevCards = bought)
        })
    }
}
