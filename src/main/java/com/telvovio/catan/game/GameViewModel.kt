/*
 * Turns a GameSession's per-player view into a single GameUiState stream for the game screen, and
 * adds local interaction state: the chosen build tool, a tapped board element waiting for
 * confirmation, which sheets are open, a recent event log and the last error. A board tap is
 * checked against the interaction mode computed from the current view and tool. If legal, it is
 * kept as a pending selection and becomes a GameAction only when confirmed. Each new player view
 * clears the pending selection and the tool, so a selection does not carry over into a newer view.
 * Legal moves come from LegalMoves, run on an approximate GameState rebuilt from the view, and the
 * session is closed when the view model is cleared.
 */
package com.telvovio.catan.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovio.catan.board.BoardInteractionMode
import com.telvovio.catan.board.PendingBoardSelection
import com.telvovio.catan.engine.LegalMoves
import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.PlayerSetupSpec
import com.telvovio.catan.model.PlayerState
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.model.VertexId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Thin UI adapter — holds interaction state (selected tool, pending vertex/edge/hex, open sheets).
 * Rules enforcement lives in [LegalMoves] and [GameSession].
 */
class GameViewModel(
    private val session: GameSession,
) : ViewModel() {
    /**
     * Build tool picked from the build sheet; computeInteractionMode only consults it during
     * MAIN_TURN.
     */
    private val _activeBuildTool = MutableStateFlow(ActiveBuildTool.NONE)
    /**
     * Board element tapped and waiting for confirmation; null means nothing is pending.
     */
    private val _pendingSelection = MutableStateFlow<PendingBoardSelection?>(null)
    /**
     * Recent events, newest first, capped at 60 entries by the collector in init.
     */
    private val _eventLog = MutableStateFlow<List<GameEvent>>(emptyList())
    /**
     * Last error reported by the session; it stays until clearError runs or another error replaces
     * it.
     */
    private val _latestError = MutableStateFlow<ErrorCode?>(null)
    private val _showBuildSheet = MutableStateFlow(false)
    private val _showTradeSheet = MutableStateFlow(false)
    private val _showDevCardSheet = MutableStateFlow(false)
    private val _showLogSheet = MutableStateFlow(false)
    /**
     * Time of the last emoji send that passed the throttle in sendEmoji; zero until the first
     * send.
     */
    private var lastEmojiTapMs = 0L

    /**
     * Exposed directly from the session, with no buffering or filtering here.
     */
    val emojiReactions: SharedFlow<PlayerEmojiReaction> = session.emojiReactions

    /**
     * With more than five flows, combine passes the latest values as one array in the order listed
     * below, so each value is cast by index. Reordering this list without matching the casts fails
     * at runtime. Eager sharing keeps uiState.value current even with no collectors, and the tap
     * handlers read it synchronously.
     */
    val uiState: StateFlow<GameUiState> = combine(
        session.playerView,
        session.connectionStatus,
        session.turnSecondsRemaining,
        session.pendingPassAndPlayPlayerId,
        _activeBuildTool,
        _pendingSelection,
        _eventLog,
        _latestError,
        _showBuildSheet,
        _showTradeSheet,
        _showDevCardSheet,
        _showLogSheet,
    ) { values ->
        val view = values[0] as PlayerGameView?
        val status = values[1] as ConnectionStatus
        val turnSeconds = values[2] as Int?
        val passAndPlayPlayerId = values[3] as String?
        val buildTool = values[4] as ActiveBuildTool
        val pending = values[5] as PendingBoardSelection?
        @Suppress("UNCHECKED_CAST")
        val events = values[6] as List<GameEvent>
        val error = values[7] as ErrorCode?
        val showBuildSheet = values[8] as Boolean
        val showTradeSheet = values[9] as Boolean
        val showDevCardSheet = values[10] as Boolean
        val showLogSheet = values[11] as Boolean
        // The interaction mode is recomputed on every emission, so it always matches the latest
        // view and tool.
        GameUiState(
            view = view,
            interactionMode = computeInteractionMode(view, buildTool),
            pendingSelection = pending,
            activeBuildTool = buildTool,
            connectionStatus = status,
            turnSecondsRemaining = turnSeconds,
            pendingPassAndPlayPlayerId = passAndPlayPlayerId,
            latestError = error,
            eventLog = events,
            showBuildSheet = showBuildSheet,
            showTradeSheet = showTradeSheet,
            showDevCardSheet = showDevCardSheet,
            showLogSheet = showLogSheet,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, GameUiState())

    /**
     * These three collectors run in viewModelScope and are cancelled when the view model is
     * cleared.
     */
    init {
        viewModelScope.launch {
            // Each event is prepended and the list is trimmed to 60, so index 0 is the newest.
            // With 60 entries held, a new event pushes out the oldest one.
            session.events.collect { event ->
                _eventLog.update { (listOf(event) + it).take(60) }
            }
        }
        viewModelScope.launch {
            session.errors.collect { err -> _latestError.value = err }
        }
        viewModelScope.launch {
            // Any new view, including the first one, drops the pending selection and resets the
            // tool. A selection picked against an older board can therefore never be confirmed.
            session.playerView.collect {
                _pendingSelection.value = null
                _activeBuildTool.value = ActiveBuildTool.NONE
            }
        }
    }

    /**
     * Only the locally held error is cleared; the session is not told.
     */
    fun clearError() {
        _latestError.value = null
    }

    fun acknowledgePassAndPlay() {
        session.acknowledgePassAndPlayCurtain()
    }

    fun setBuildSheetVisible(visible: Boolean) {
        _showBuildSheet.value = visible
    }

    fun setTradeSheetVisible(visible: Boolean) {
        _showTradeSheet.value = visible
    }

    fun setDevCardSheetVisible(visible: Boolean) {
        _showDevCardSheet.value = visible
    }

    fun setLogSheetVisible(visible: Boolean) {
        _showLogSheet.value = visible
    }

    /**
     * Switching tools discards the pending selection, so a vertex picked as a settlement cannot
     * later be confirmed as a city. The build sheet is closed so the board can be tapped.
     */
    fun selectBuildTool(tool: ActiveBuildTool) {
        _activeBuildTool.value = tool
        _pendingSelection.value = null
        _showBuildSheet.value = false
    }

    fun onVertexTapped(vertex: VertexId) {
        // The cached interaction mode is the gate: taps outside the legal set, or in the wrong
        // mode, are ignored without any feedback.
        val mode = uiState.value.interactionMode
        if (mode is BoardInteractionMode.PickVertex && vertex in mode.legalVertices) {
            // The city-upgrade flag is copied from the mode so that confirmPendingSelection can
            // choose UpgradeToCity later.
            _pendingSelection.value = PendingBoardSelection.Vertex(vertex, mode.isCityUpgrade)
        }
    }

    fun onEdgeTapped(edge: EdgeId) {
        val mode = uiState.value.interactionMode
        if (mode is BoardInteractionMode.PickEdge && edge in mode.legalEdges) {
            _pendingSelection.value = PendingBoardSelection.Edge(edge)
        }
    }

    fun onHexTapped(hex: HexCoord) {
        val mode = uiState.value.interactionMode
        if (mode is BoardInteractionMode.PickHex && hex in mode.legalHexes) {
            _pendingSelection.value = PendingBoardSelection.Hex(hex)
        }
    }

    /**
     * Clearing the tool as well puts a MAIN_TURN board back into ViewOnly.
     */
    fun cancelPendingSelection() {
        _pendingSelection.value = null
        _activeBuildTool.value = ActiveBuildTool.NONE
    }

    /**
     * Nothing happens without a view or a pending selection. The selection is not cleared here; it
     * stays until the next player view arrives or cancelPendingSelection runs.
     */
    fun confirmPendingSelection() {
        val view = uiState.value.view ?: return
        val pending = _pendingSelection.value ?: return
        val action: GameAction = when (pending) {
            is PendingBoardSelection.Vertex -> when {
                // Setup phases are checked before the city flag, so any vertex picked during setup
                // becomes PlaceInitialSettlement.
                view.phase == TurnPhase.SETUP_ROUND_1_SETTLEMENT || view.phase == TurnPhase.SETUP_ROUND_2_SETTLEMENT ->
                    GameAction.PlaceInitialSettlement(pending.id)
                pending.isCityUpgrade -> GameAction.UpgradeToCity(pending.id)
                else -> GameAction.BuildSettlement(pending.id)
            }
            is PendingBoardSelection.Edge -> when {
                // During the setup road phases the edge becomes PlaceInitialRoad; otherwise it is
                // a paid BuildRoad.
                view.phase == TurnPhase.SETUP_ROUND_1_ROAD || view.phase == TurnPhase.SETUP_ROUND_2_ROAD ->
                    GameAction.PlaceInitialRoad(pending.id)
                else -> GameAction.BuildRoad(pending.id)
            }
            is PendingBoardSelection.Hex -> GameAction.MoveRobber(pending.coord)
        }
        submitAction(action)
    }

    fun submitAction(action: GameAction) {
        // Runs without waiting for a result; any return value of submit is discarded. Outcomes
        // show up through the session flows collected in init.
        viewModelScope.launch { session.submit(action) }
    }

    fun sendEmoji(emoji: EmojiReaction) {
        val now = System.currentTimeMillis()
        // Sends within 550 ms of the last accepted send are dropped. Rejected taps do not move the
        // timestamp. For example, accepted at 1000, dropped at 1400 (400 ms later), accepted at
        // 1600 (600 ms later).
        if (now - lastEmojiTapMs < 550L) return
        lastEmojiTapMs = now
        viewModelScope.launch { session.sendEmoji(emoji) }
    }

    private fun computeInteractionMode(
        view: PlayerGameView?,
        tool: ActiveBuildTool,
    ): BoardInteractionMode {
        // The board is read-only while there is no view or when it is not the viewer's turn.
        if (view == null || !view.isViewerTurn) return BoardInteractionMode.ViewOnly
        // One approximate state is built per call and shared by every LegalMoves query below.
        val g = viewToPseudoGameState(view)
        return when (view.phase) {
            // The same vertex rule covers both setup settlement rounds.
            TurnPhase.SETUP_ROUND_1_SETTLEMENT, TurnPhase.SETUP_ROUND_2_SETTLEMENT ->
                BoardInteractionMode.PickVertex(LegalMoves.legalInitialSettlementVertices(g))
            // The anchor is the first viewer-owned building vertex with none of its topology edges
            // present in roads.
            TurnPhase.SETUP_ROUND_1_ROAD, TurnPhase.SETUP_ROUND_2_ROAD -> {
                // The setup road must attach to the viewer's settlement that has no road yet.
                val anchor = view.buildings.filterValues { it.ownerId == view.viewerPlayerId }
                    .keys
                    .firstOrNull { v ->
                        BoardTopology.STANDARD.vertexToEdges.getValue(v)
                            .none { it in view.roads }
                    }
                // Without an anchor the set is empty, so no edge can be tapped. getValue throws if
                // a building vertex is missing from the standard topology.
                val edges = anchor?.let {
                    BoardTopology.STANDARD.vertexToEdges.getValue(it)
                }.orEmpty().filter { it !in view.roads }.toSet()
                BoardInteractionMode.PickEdge(edges)
            }
            TurnPhase.ROBBER_MOVE -> {
                // While a robber deal is active, hex picking is disabled and the board is
                // read-only.
                if (view.activeRobberDeal != null) {
                    BoardInteractionMode.ViewOnly
                } else {
                    BoardInteractionMode.PickHex(LegalMoves.legalRobberHexes(g))
                }
            }
            // Resources are ignored because these roads are placed by the road building card
            // rather than paid for.
            TurnPhase.ROAD_BUILDING_PLACEMENT ->
                BoardInteractionMode.PickEdge(
                    LegalMoves.legalRoadEdges(g, view.viewerPlayerId, ignoreResources = true),
                )
            // In the main turn, the board becomes tappable only after a tool is chosen; every
            // phase not listed falls to ViewOnly.
            TurnPhase.MAIN_TURN -> when (tool) {
                ActiveBuildTool.NONE -> BoardInteractionMode.ViewOnly
                ActiveBuildTool.ROAD ->
                    BoardInteractionMode.PickEdge(LegalMoves.legalRoadEdges(g, view.viewerPlayerId, ignoreResources = false))
                ActiveBuildTool.SETTLEMENT ->
                    BoardInteractionMode.PickVertex(LegalMoves.legalSettlementVertices(g, view.viewerPlayerId))
                ActiveBuildTool.CITY ->
                    BoardInteractionMode.PickVertex(LegalMoves.legalCityVertices(g, view.viewerPlayerId), isCityUpgrade = true)
            }
            else -> BoardInteractionMode.ViewOnly
        }
    }

    companion object {
        /** Players on the robber hex that the viewer may steal from. */
        fun eligibleStealVictims(view: PlayerGameView): List<PublicPlayerInfo> {
            // Victims are found at the robber's current hex, from the approximate state.
            val g = viewToPseudoGameState(view)
            val ids = LegalMoves.eligibleRobberVictims(g, view.robberHex, view.viewerPlayerId).toSet()
            return view.players.filter { it.id in ids }
        }

        /**
         * Unlike eligibleStealVictims, this checks the hex passed in rather than the robber's
         * current hex, so a candidate hex can be tested.
         */
        fun eligibleRobberDealTargets(view: PlayerGameView, hex: HexCoord): List<PublicPlayerInfo> {
            val g = viewToPseudoGameState(view)
            val ids = LegalMoves.eligibleRobberDealTargets(g, hex, view.viewerPlayerId).toSet()
            return view.players.filter { it.id in ids }
        }

        /**
         * The rate for the resource is computed from the viewer's perspective on the approximate
         * state.
         */
        fun bestMaritimeRate(view: PlayerGameView, res: ResourceType): Int {
            val g = viewToPseudoGameState(view)
            return LegalMoves.bestMaritimeRate(g, view.viewerPlayerId, res)
        }

        /**
         * Minimal GameState shim for LegalMoves from viewer-scoped snapshot.
         * Hidden information is approximated: opponents' hands count as lumber, the dev deck as knights.
         */
        fun viewToPseudoGameState(view: PlayerGameView): GameState {
            // Only the viewer's resources and dev cards are real. An opponent holding a hand of,
            // say, 5 cards is modelled as 5 lumber and zero of everything else, so results that
            // depend on card types are only estimates for opponents.
            val players = view.players.map { pub ->
                val isViewer = pub.id == view.viewerPlayerId
                PlayerState(
                    id = pub.id,
                    displayName = pub.displayName,
                    color = pub.color,
                    isBot = pub.isBot,
                    botDifficulty = pub.botDifficulty,
                    resources = if (isViewer) view.viewerResources else pub.resourceCount.let { n ->
                        ResourceType.entries.associateWith { if (it == ResourceType.LUMBER) n else 0 }
                    },
                    devCards = if (isViewer) view.viewerDevCards else emptyList(),
                    newlyBoughtDevCards = if (isViewer) view.viewerNewlyBoughtDevCards else emptyList(),
                    playedKnights = pub.playedKnights,
                    playedDevCardThisTurn = if (isViewer) view.viewerPlayedDevCardThisTurn else false,
                    remainingRoads = pub.remainingRoads,
                    remainingSettlements = pub.remainingSettlements,
                    remainingCities = pub.remainingCities,
                    connected = pub.connected,
                )
            }
            // If the active player id is not found, index 0 is used so the state still has a valid
            // active player.
            val activeIdx = players.indexOfFirst { it.id == view.activePlayerId }.let { if (it < 0) 0 else it }
            return GameState(
                gameId = view.gameId,
                config = GameConfig(
                    players = view.players.map { p ->
                        PlayerSetupSpec(
                            id = p.id,
                            displayName = p.displayName,
                            color = p.color,
                            isBot = p.isBot,
                            botDifficulty = p.botDifficulty,
                        )
                    },
                    friendlyRobber = view.friendlyRobber,
                    robberDealsEnabled = view.robberDealsEnabled,
                    victoryPointsTarget = view.victoryPointsTarget,
                ),
                tiles = view.tiles,
                harbors = view.harbors,
                robberHex = view.robberHex,
                buildings = view.buildings,
                roads = view.roads,
                players = players,
                bankResources = view.bankResources,
                devCardDeck = List(view.remainingDevDeckCount) { DevCardType.KNIGHT },
                phase = view.phase,
                activePlayerIndex = activeIdx,
                turnNumber = view.turnNumber,
                lastDiceRoll = view.lastDiceRoll,
                pendingDiscardPlayerIds = view.pendingDiscardPlayerIds,
                activeRobberDeal = view.activeRobberDeal,
                robberShieldedPlayerIds = view.robberShieldedPlayerIds,
                robberDealOfferedTargetIds = view.robberDealOfferedTargetIds,
                roadBuildingRemaining = view.roadBuildingRemaining,
                activeTradeOffer = view.activeTradeOffer,
                longestRoadOwnerId = view.longestRoadOwnerId,
                longestRoadLength = view.longestRoadLength,
                largestArmyOwnerId = view.largestArmyOwnerId,
                largestArmySize = view.largestArmySize,
                winnerId = view.winnerId,
                version = view.version,
            )
        }
    }

    /**
     * The session's lifetime is tied to this view model, so the session is closed when the view
     * model goes away.
     */
    public override fun onCleared() {
        super.onCleared()
        // Closed after super.onCleared, once the viewModelScope collectors have been cancelled.
        session.close()
    }
}
