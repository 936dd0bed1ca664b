/*
 * Shows the game screen over a GameSession whose flows the test sets by hand: it sends no events,
 * errors or reactions, and it ignores submitted actions. Replacing the view with one that carries
 * a dice roll must update the dice dock.
 */
package com.telvovio.catan.game

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.MainActivity
import com.telvovio.catan.engine.StateSanitizer
import com.telvovio.catan.model.*
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The game screen over a server's session, which sends views and no events. */
@RunWith(AndroidJUnit4::class)
class OnlineGameScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Every member is either a plain flow or a no-op. Only playerView is changed by the test.
     */
    private class ServerSession(view: PlayerGameView) : GameSession {
        override val playerView = MutableStateFlow<PlayerGameView?>(view)
        override val turnSecondsRemaining = MutableStateFlow<Int?>(null)
        override val pendingPassAndPlayPlayerId = MutableStateFlow<String?>(null)
        override val connectionStatus = MutableStateFlow(ConnectionStatus.CONNECTED)
        override val events = MutableSharedFlow<GameEvent>()
        override val emojiReactions = MutableSharedFlow<PlayerEmojiReaction>()
        override val errors = MutableSharedFlow<ErrorCode>()
        override suspend fun submit(action: GameAction) = Unit
        override suspend fun sendEmoji(emoji: EmojiReaction) = Unit
        override fun acknowledgePassAndPlayCurtain() = Unit
        override fun close() = Unit
    }

    @Test
    fun aRollFromTheServerShowsInTheDiceDock() {
        // Builds p0's view of the game set up by GameDriver.
        val session = ServerSession(StateSanitizer.forPlayer(GameDriver.setUpGame(), "p0"))
        rule.runOnUiThread {
            // setContent replaces MainActivity's content with the game screen over this session
            // alone.
            rule.activity.setContent { GameScreen(GameViewModel(session), rule.activity.container.soundEffects, false, false, {}, false, {}) }
        }
        rule.waitForIdle()
        // A roll of 6 and 5 sums to 11, which the dock is expected to show.
        session.playerView.value = session.playerView.value!!.copy(lastDiceRoll = 6 to 5, phase = TurnPhase.MAIN_TURN)
        rule.waitForIdle()
        rule.onNodeWithText("11").assertExists()
    }
}
