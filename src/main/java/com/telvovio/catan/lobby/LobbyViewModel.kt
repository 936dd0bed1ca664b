package com.telvovio.catan.lobby

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovio.catan.model.ClientWsMessage
import com.telvovio.catan.model.CreateTableRequest
import com.telvovio.catan.model.DigitNormalizer
import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.ServerWsMessage
import com.telvovio.catan.model.TableConfig
import com.telvovio.catan.model.TableDetail
import com.telvovio.catan.network.ApiResult
import com.telvovio.catan.network.CatanApiClient
import com.telvovio.catan.persistence.SettingsRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Lobby ViewModel: lists tables, creates and joins a table, and connects the waiting room over WebSocket. */
class LobbyViewModel(
    private val apiClient: CatanApiClient,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    // Observable state of the lobby screens.
    private val _uiState = MutableStateFlow(LobbyUiState())
    val uiState: StateFlow<LobbyUiState> = _uiState.asStateFlow()

    // Reactions arrive as one-off events, outside the screen state.
    private val _emojiReactions = MutableSharedFlow<PlayerEmojiReaction>(extraBufferCapacity = 32)
    val emojiReactions: SharedFlow<PlayerEmojiReaction> = _emojiReactions.asSharedFlow()

    // Local queue of client messages for the active WebSocket.
    private var wsOutbound: Channel<ClientWsMessage>? = null

    // Current collector of the room's WebSocket; cancelled on switching rooms or leaving.
    private var wsJob: Job? = null

    // The listing under way. A newer refresh cancels it, so an older answer never overwrites the
    // tables of a newer filter.
    private var listJob: Job? = null

    fun refreshTables() {
        listJob?.cancel()
        listJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, networkError = false) }
            // Read after the update above, so filters set just before this call are the ones sent.
            val state = _uiState.value
            when (
                val result = apiClient.listTables(
                    openOnly = state.openOnlyFilter,
                    noPasscodeOnly = state.noPasscodeOnlyFilter,
                    players = state.playersFilter,
                )
            ) {
                is ApiResult.Ok -> _uiState.update {
                    // networkError was already cleared at the start; listNetworkError is cleared
                    // only by a successful listing.
                    it.copy(isLoading = false, tables = result.value, listNetworkError = false)
                }
                is ApiResult.Err -> _uiState.update {
                    // A list failure sets both the general and the list-specific network flag.
                    it.copy(
                        isLoading = false,
                        error = result.code,
                        networkError = result.networkError,
                        listNetworkError = result.networkError,
                    )
                }
            }
        }
    }

    /**
     * The filter is stored before refreshing so the new request uses it.
     */
    fun setOpenOnlyFilter(value: Boolean) {
        _uiState.update { it.copy(openOnlyFilter = value) }
        refreshTables()
    }

    fun setNoPasscodeOnlyFilter(value: Boolean) {
        _uiState.update { it.copy(noPasscodeOnlyFilter = value) }
        refreshTables()
    }

    fun setPlayersFilter(players: Int?) {
        _uiState.update { it.copy(playersFilter = players) }
        refreshTables()
    }

    /**
     * listNetworkError is left as is; only a later successful refresh clears it.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null, networkError = false) }
    }

    /** Creates a table, does the join handshake and starts listening on the room's WebSocket. */
    fun createTable(
        name: String,
        isListed: Boolean,
        passcode: String?,
        config: TableConfig,
        onEnteredRoom: () -> Unit,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, networkError = false) }
            val body = CreateTableRequest(
                name = name,
                isListed = isListed,
                passcode = DigitNormalizer.normalizePasscode(passcode),
                config = config,
            )
            // On success isLoading is reset inside connectWaitingRoom, not here.
            when (val result = apiClient.createTable(body)) {
                is ApiResult.Ok -> {
                    // Local id of the guest player, kept together with the room's ticket.
                    val playerId = settingsRepository.current().guestPlayerId
                    // Connects before calling onEnteredRoom, so activeTable, the ticket and
                    // isLoading = false are already set when the callback runs.
                    connectWaitingRoom(result.value.table, result.value.wsTicket, playerId)
                    onEnteredRoom()
                }
                is ApiResult.Err -> _uiState.update {
                    it.copy(isLoading = false, error = result.code, networkError = result.networkError)
                }
            }
        }
    }

    /** Joins a table by id or short code and connects to the waiting room. */
    fun joinTable(idOrCode: String, passcode: String?, onEnteredRoom: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, networkError = false) }
            when (val result = apiClient.joinTable(idOrCode, DigitNormalizer.normalizePasscode(passcode))) {
                is ApiResult.Ok -> {
                    // Local id of the guest player, kept together with the room's ticket.
                    val playerId = settingsRepository.current().guestPlayerId
                    // Same order as in createTable: state is set before the callback runs.
                    connectWaitingRoom(result.value.table, result.value.wsTicket, playerId)
                    onEnteredRoom()
                }
                is ApiResult.Err -> _uiState.update {
                    it.copy(isLoading = false, error = result.code, networkError = result.networkError)
                }
            }
        }
    }

    /** Opens the waiting room's WebSocket and applies the snapshots it receives (lobby or started game) to the state. */
    private fun connectWaitingRoom(table: TableDetail, ticket: String, localPlayerId: String?) {
        // Stop the previous room's collector and outbound queue first, or its snapshots would keep
        // overwriting activeTable after the switch.
        wsJob?.cancel()
        wsOutbound?.close()

        // New outbound channel (default buffer) for the client's messages in this room.
        val outbound = Channel<ClientWsMessage>(Channel.BUFFERED)
        wsOutbound = outbound
        // Clears the previous room's game snapshot and timer so a new room never shows them before
        // its own GameSnapshot arrives.
        _uiState.update {
            it.copy(
                isLoading = false,
                activeTable = table,
                activeWsTicket = ticket,
                localPlayerId = localPlayerId,
                startedGameView = null,
                startedTurnSecondsRemaining = null,
            )
        }
        wsJob = viewModelScope.launch {
            apiClient.openTableSocket(
                tableId = table.summary.tableId,
                ticket = ticket,
                outbound = outbound,
                onOpen = {},
                onMessage = { msg ->
                    when (msg) {
                        is ServerWsMessage.LobbySnapshot ->
                            _uiState.update { it.copy(activeTable = msg.table) }
                        is ServerWsMessage.GameSnapshot ->
                            _uiState.update {
                                it.copy(
                                    startedGameView = msg.view,
                                    startedTurnSecondsRemaining = msg.turnSecondsRemaining,
                                )
                            }
                        is ServerWsMessage.ActionRejected ->
                            _uiState.update { it.copy(error = msg.error) }
                        is ServerWsMessage.KickedFromTable ->
                            leaveWaitingRoomLocal()
                        is ServerWsMessage.TimerTick -> Unit
                        is ServerWsMessage.EmojiBroadcast ->
                            _emojiReactions.tryEmit(msg.reaction)
                    }
                },
                onClosed = {},
            )
        }
    }

    /**
     * Sends a message on the active socket without opening a new one.
     */
    fun sendLobbyMessage(msg: ClientWsMessage) {
        // The channel is read when the coroutine runs; with no active room the message is dropped.
        viewModelScope.launch { wsOutbound?.send(msg) }
    }

    /** The server removes seats by index, so the player's seat is looked up first. */
    fun kickPlayer(playerId: String) {
        val seat = _uiState.value.activeTable?.seats?.firstOrNull { it.playerId == playerId } ?: return
        sendLobbyMessage(ClientWsMessage.RemoveSeat(seat.seatIndex))
    }

    fun sendEmoji(emoji: EmojiReaction) {
        sendLobbyMessage(ClientWsMessage.SendEmoji(emoji))
    }

    /** Sends leave_table and closes the local socket. */
    fun leaveTable() {
        viewModelScope.launch {
            // Keeps the current channel and socket job: closing the channel after LeaveTable lets
            // the socket send it and close, and only then does leaveWaitingRoomLocal cancel the job.
            val out = wsOutbound
            val job = wsJob
            // A send or a second leave meanwhile finds no channel, since this one is closed below.
            wsOutbound = null
            out?.send(ClientWsMessage.LeaveTable)
            out?.close()
            job?.join()
            leaveWaitingRoomLocal()
        }
    }

    /**
     * Hands the active room over to the remote game session and stops the local lobby collector.
     */
    fun handoffToRemoteGameSession(): GameHandoff? {
        // Returns null without touching the socket when there is no active table or ticket.
        val state = _uiState.value
        val tableId = state.activeTable?.summary?.tableId
            ?: return null
        val ticket = state.activeWsTicket ?: return null
        // The game snapshot may still be null.
        val handoff = GameHandoff(
            tableId = tableId,
            ticket = ticket,
            initialView = state.startedGameView,
            initialTurnSecondsRemaining = state.startedTurnSecondsRemaining,
        )
        // Closes the lobby socket so that the same ticket never has two consumers.
        wsJob?.cancel()
        // Only the socket is released; activeTable, the ticket and the game snapshot stay in the
        // state.
        wsOutbound?.close()
        wsJob = null
        wsOutbound = null
        return handoff
    }

    /** Clears the active room's state and cancels the WebSocket collector. */
    private fun leaveWaitingRoomLocal() {
        // Every path out of a room (kick, leave) goes through here; nulling both fields makes
        // later sends no-ops.
        wsJob?.cancel()
        wsOutbound?.close()
        wsJob = null
        wsOutbound = null

        // Drops the previous room's table, ticket and game snapshot.
        _uiState.update {
            it.copy(
                activeTable = null,
                activeWsTicket = null,
                startedGameView = null,
                startedTurnSecondsRemaining = null,
            )
        }
    }
}
