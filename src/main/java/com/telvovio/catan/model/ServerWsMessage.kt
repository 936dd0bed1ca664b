package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * All messages the server sends to a client over the table's WebSocket connection. Like
 * ClientWsMessage, each subtype is sent with its fully qualified class name as its type name.
 */
@Serializable
sealed interface ServerWsMessage {
    /** The table and its seats, sent to every seat whenever the waiting room changes. */
    @Serializable
    data class LobbySnapshot(val table: TableDetail) : ServerWsMessage

    /** The game as the receiving player may see it; turnSecondsRemaining is null without a countdown. */
    @Serializable
    data class GameSnapshot(
        val view: PlayerGameView,
        val turnSecondsRemaining: Int?
    ) : ServerWsMessage

    /** Sent only to the player whose message or action was refused. */
    @Serializable
    data class ActionRejected(val error: ErrorCode) : ServerWsMessage

    /** Sent to a player the host removed; the server then closes that socket. */
    @Serializable
    data object KickedFromTable : ServerWsMessage

    /** Seconds left to the player the game is waiting on, once a second during a game. */
    @Serializable
    data class TimerTick(val secondsRemaining: Int) : ServerWsMessage

    @Serializable
    data class EmojiBroadcast(val reaction: PlayerEmojiReaction) : ServerWsMessage
}
