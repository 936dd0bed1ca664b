/*
 * Places the create-table button inside a sticky bottom dock, handing every state holder through
 * unchanged. The dock adds layout only, and all reading, enabling and submitting happens in the
 * button.
 */
package com.telvovio.catan.lobby

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvovio.catan.model.BoardMode
import com.telvovio.catan.ui.components.TabletopStickyBottomDock

internal class CreateTableDock(
    private val viewModel: LobbyViewModel,
    private val onCreated: () -> Unit,
    private val tableNameDelegate: MutableState<String>,
    private val isListedDelegate: MutableState<Boolean>,
    private val usePasscodeDelegate: MutableState<Boolean>,
    private val passcodeDelegate: MutableState<String>,
    private val maxPlayersDelegate: MutableIntState,
    private val boardModeDelegate: MutableState<BoardMode>,
    private val timerSecondsDelegate: MutableIntState,
    private val friendlyRobberDelegate: MutableState<Boolean>,
    private val robberDealsEnabledDelegate: MutableState<Boolean>,
    private val stateDelegate: State<LobbyUiState>,
) {
    @Composable
    operator fun invoke() {
        TabletopStickyBottomDock {
            // Builds a fresh button wrapper on every composition and invokes it at once. Arguments
            // are positional and several share a type, three MutableState<Boolean> and two
            // MutableIntState, so a swapped pair would still compile but send wrong settings.
            CreateTableButton(
                viewModel,
                onCreated,
                tableNameDelegate,
                isListedDelegate,
                usePasscodeDelegate,
                passcodeDelegate,
                maxPlayersDelegate,
                boardModeDelegate,
                timerSecondsDelegate,
                friendlyRobberDelegate,
                robberDealsEnabledDelegate,
                stateDelegate,
            )()
        }
    }
}
