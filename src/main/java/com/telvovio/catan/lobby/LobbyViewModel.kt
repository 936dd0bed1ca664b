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

/** ViewModel do lobby: listagem de mesas, criação e entrada em mesa, e conexão da sala de espera por WebSocket. */
class LobbyViewModel(
    private val apiClient: CatanApiClient,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    // Estado observável da tela de lobby.
    private val _uiState = MutableStateFlow(LobbyUiState())
    val uiState: StateFlow<LobbyUiState> = _uiState.asStateFlow()

    // Reações chegam como eventos efêmeros, fora do estado da tela.
    private val _emojiReactions = MutableSharedFlow<PlayerEmojiReaction>(extraBufferCapacity = 32)
    val emojiReactions: SharedFlow<PlayerEmojiReaction> = _emojiReactions.asSharedFlow()

    // Fila local de mensagens do cliente para o WebSocket ativo.
    private var wsOutbound: Channel<ClientWsMessage>? = null

    // Coletor atual do WebSocket da sala; cancelado ao trocar de sala ou sair.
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

    /** Cria mesa, faz o handshake de entrada e inicia escuta do WebSocket da sala. */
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
                    // Id local do jogador convidado, guardado junto com o ticket da sala.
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

    /** Entra em mesa por id ou código curto e conecta na sala de espera. */
    fun joinTable(idOrCode: String, passcode: String?, onEnteredRoom: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, networkError = false) }
            when (val result = apiClient.joinTable(idOrCode, DigitNormalizer.normalizePasscode(passcode))) {
                is ApiResult.Ok -> {
                    // Id local do jogador convidado, guardado junto com o ticket da sala.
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

    /** Abre WebSocket da sala de espera e aplica os snapshots recebidos (lobby ou jogo iniciado) ao estado. */
    private fun connectWaitingRoom(table: TableDetail, ticket: String, localPlayerId: String?) {
        // Stop the previous room's collector and outbound queue first, or its snapshots would keep
        // overwriting activeTable after the switch.
        wsJob?.cancel()
        wsOutbound?.close()

        // Novo canal de saída (buffer padrão) para as mensagens do cliente nesta sala.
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
     * Publica mensagem para o socket ativo sem criar socket novo.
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

    /** Envia leave_table e fecha o socket local. */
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
     * Transfere a sala ativa para a sessão de jogo remota e encerra o coletor de lobby local.
     */
    fun handoffToRemoteGameSession(): GameHandoff? {
        // Returns null without touching the socket when there is no active table or ticket.
        val state = _uiState.value
        // Handoff exige mesa e ticket ativos.
        val tableId = state.activeTable?.summary?.tableId
            ?: return null
        val ticket = state.activeWsTicket ?: return null
        // Snapshot do jogo pode ainda ser nulo.
        val handoff = GameHandoff(
            tableId = tableId,
            ticket = ticket,
            initialView = state.startedGameView,
            initialTurnSecondsRemaining = state.startedTurnSecondsRemaining,
        )
        // Encerra o socket do lobby para não haver dois consumidores do mesmo ticket.
        wsJob?.cancel()
        // Only the socket is released; activeTable, the ticket and the game snapshot stay in the
        // state.
        wsOutbound?.close()
        wsJob = null
        wsOutbound = null
        return handoff
    }

    /** Limpa estado de sala ativa e cancela coletor do WebSocket. */
    private fun leaveWaitingRoomLocal() {
        // Every path out of a room (kick, leave) goes through here; nulling both fields makes
        // later sends no-ops.
        wsJob?.cancel()
        wsOutbound?.close()
        wsJob = null
        wsOutbound = null

        // Remove mesa, ticket e snapshot de jogo da sala anterior.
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
