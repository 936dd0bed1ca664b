package com.telvovio.catan.game

import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.PlayerGameView
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A running game session as seen by the UI: state flows for the local
 * player's view and transient UI state, plus action submission.
 */
interface GameSession {
    /** The local player's view; null until one is available. */
    val playerView: StateFlow<PlayerGameView?>

    /** Seconds left in the current turn, or null when no countdown applies. */
    val turnSecondsRemaining: StateFlow<Int?>

    /** The player the pass-and-play curtain is waiting for, or null when no curtain is shown. */
    val pendingPassAndPlayPlayerId: StateFlow<String?>

    /**
     * A StateFlow, so it always holds a current status, unlike the streams below.
     */
    val connectionStatus: StateFlow<ConnectionStatus>

    /**
     * One-off occurrences, delivered as a SharedFlow rather than held as state.
     */
    val events: SharedFlow<GameEvent>

    val emojiReactions: SharedFlow<PlayerEmojiReaction>

    val errors: SharedFlow<ErrorCode>

    /**
     * Suspends while the action is submitted and returns no result.
     */
    suspend fun submit(action: GameAction)

    suspend fun sendEmoji(emoji: EmojiReaction)

    /** Dismisses the pass-and-play curtain. */
    fun acknowledgePassAndPlayCurtain()

    fun close()
}
