/*
 * Mirrors a game run on the server. A background loop keeps the table socket open and reopens it
 * two seconds after each close, copying snapshots, timer ticks, rejections and emoji broadcasts
 * into flows the UI observes. Moves and emoji are queued on an outbound channel that every
 * connection attempt is given. Pass-and-play state is a fixed null, and its acknowledgment does
 * nothing. close must be called to stop the reconnect loop.
 */
package com.telvovio.catan.game

import com.telvovio.catan.lobby.GameHandoff
import com.telvovio.catan.model.ClientWsMessage
import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.ServerWsMessage
import com.telvovio.catan.network.CatanApiClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A game played on the server, over the table's socket that the lobby handed over. The server
 * runs the rules and the bots; this session only shows its snapshots and sends the player's moves.
 * No game events travel online, so [events] stays silent.
 */
class RemoteGameSession(
    private val apiClient: CatanApiClient,
    private val handoff: GameHandoff,
) : GameSession {

    /**
     * Dispatchers.Default keeps the socket loop off the main thread, and the scope lives until
     * close cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The same channel is passed to every connection attempt, so moves queued between sockets are
     * not discarded by this class; send suspends only when the buffer is full.
     */
    private val outbound = Channel<ClientWsMessage>(Channel.BUFFERED)

    /**
     * Seeded with the handoff's snapshot, so the board can render before the socket opens.
     */
    private val _playerView = MutableStateFlow(handoff.initialView)
    override val playerView: StateFlow<PlayerGameView?> = _playerView.asStateFlow()

    private val _turnSecondsRemaining = MutableStateFlow(handoff.initialTurnSecondsRemaining)
    override val turnSecondsRemaining: StateFlow<Int?> = _turnSecondsRemaining.asStateFlow()

    /**
     * Always null, because an online game has no shared-device curtain.
     */
    override val pendingPassAndPlayPlayerId: StateFlow<String?> = MutableStateFlow<String?>(null).asStateFlow()

    /**
     * Starts as CONNECTING, becomes CONNECTED on open and RECONNECTING on close, and never returns
     * to CONNECTING.
     */
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.CONNECTING)
    override val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Nothing ever emits into this flow, so collectors receive no events.
     */
    override val events: SharedFlow<GameEvent> = MutableSharedFlow<GameEvent>().asSharedFlow()

    /**
     * tryEmit never suspends the socket callback; once 32 reactions are waiting for a slow
     * collector, further ones are dropped.
     */
    private val _emojiReactions = MutableSharedFlow<PlayerEmojiReaction>(extraBufferCapacity = 32)
    override val emojiReactions: SharedFlow<PlayerEmojiReaction> = _emojiReactions.asSharedFlow()

    /**
     * Same as the emoji flow, with room for 16 undelivered rejections before new ones are dropped.
     */
    private val _errors = MutableSharedFlow<ErrorCode>(extraBufferCapacity = 16)
    override val errors: SharedFlow<ErrorCode> = _errors.asSharedFlow()

    /** The ticket may connect again while the seat is kept, so a dropped socket is reopened. */
    init {
        scope.launch {
            // isActive turns false once close cancels the scope, which ends the loop.
            while (isActive) {
                // Each pass opens a fresh connection with the same table id and ticket.
                apiClient.openTableSocket(
                    tableId = handoff.tableId,
                    ticket = handoff.ticket,
                    outbound = outbound,
                    onOpen = { _connectionStatus.value = ConnectionStatus.CONNECTED },
                    onMessage = { msg ->
                        when (msg) {
                            is ServerWsMessage.GameSnapshot -> {
                                // A snapshot replaces both the view and the timer, so a null timer
                                // in it clears the countdown.
                                _playerView.value = msg.view
                                _turnSecondsRemaining.value = msg.turnSecondsRemaining
                            }
                            is ServerWsMessage.TimerTick -> _turnSecondsRemaining.value = msg.secondsRemaining
                            is ServerWsMessage.ActionRejected -> _errors.tryEmit(msg.error)
                            is ServerWsMessage.EmojiBroadcast -> _emojiReactions.tryEmit(msg.reaction)
                            is ServerWsMessage.LobbySnapshot, ServerWsMessage.KickedFromTable -> Unit
                        }
                    },
                    onClosed = { _connectionStatus.value = ConnectionStatus.RECONNECTING },
                )
                // Without this pause, a server that closes the socket at once would be retried in
                // a tight loop; with it, retries come every 2 s.
                delay(2_000L)
            }
        }
    }

    /** The server checks the move against the version the player saw. */
    override suspend fun submit(action: GameAction) {
        // Before any snapshot exists, version 0 is sent.
        val version = playerView.value?.version ?: 0L
        // A new random id is created for each call, so two identical moves are still sent as
        // separate requests.
        outbound.send(ClientWsMessage.SubmitGameAction(UUID.randomUUID().toString(), version, action))
    }

    /** The server sends the reaction back to every seat, this one included. */
    override suspend fun sendEmoji(emoji: EmojiReaction) {
        outbound.send(ClientWsMessage.SendEmoji(emoji))
    }

    override fun acknowledgePassAndPlayCurtain() = Unit

    /**
     * Closing the channel first means any later submit or sendEmoji fails with a closed-channel
     * exception instead of queueing; cancelling the scope then stops the reconnect loop.
     */
    override fun close() {
        outbound.close()
        scope.cancel()
    }
}
