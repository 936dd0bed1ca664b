package com.telvovio.catan.game

import com.telvovio.catan.board.BoardInteractionMode
import com.telvovio.catan.board.PendingBoardSelection
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.PlayerGameView

/**
 * The game-screen UI state: the player's view plus transient presentation state.
 */
data class GameUiState(
    val view: PlayerGameView? = null,
    val interactionMode: BoardInteractionMode = BoardInteractionMode.ViewOnly,
    val pendingSelection: PendingBoardSelection? = null,
    val activeBuildTool: ActiveBuildTool = ActiveBuildTool.NONE,
    val connectionStatus: ConnectionStatus = ConnectionStatus.OFFLINE_LOCAL,
    val turnSecondsRemaining: Int? = null,
    val pendingPassAndPlayPlayerId: String? = null,
    val eventLog: List<GameEvent> = emptyList(),
    val latestError: ErrorCode? = null,
    val showBuildSheet: Boolean = false,
    val showTradeSheet: Boolean = false,
    val showDevCardSheet: Boolean = false,
    val showLogSheet: Boolean = false,
)
