/*
 * Holds the lobby screen state: the table list with its filters and loading and error flags, plus
 * the active table, ticket, local player and started-game data. The defaults give an empty, idle,
 * unfiltered lobby.
 */
package com.telvovio.catan.lobby

import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.TableDetail
import com.telvovio.catan.model.TableSummary

data class LobbyUiState(
    val tables: List<TableSummary> = emptyList(),
    val isLoading: Boolean = false,
    val openOnlyFilter: Boolean = false,
    val noPasscodeOnlyFilter: Boolean = false,
    val playersFilter: Int? = null,
    val error: ErrorCode? = null,
    val networkError: Boolean = false,
    val listNetworkError: Boolean = false,
    val activeTable: TableDetail? = null,
    val activeWsTicket: String? = null,
    val localPlayerId: String? = null,
    val startedGameView: PlayerGameView? = null,
    val startedTurnSecondsRemaining: Int? = null,
)
