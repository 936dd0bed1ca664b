/*
 * Renders the lobby's create-table button from shared Compose state holders that the rest of the
 * form edits. On each composition it reads those holders and the lobby UI state to decide whether
 * the button is enabled. On click it sends the name, listing flag, optional passcode and a
 * TableConfig built from the form settings to the view model's createTable, passing onCreated
 * along as the callback for entering the room.
 */
package com.telvovio.catan.lobby

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.model.BoardMode
import com.telvovio.catan.model.TableConfig
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Holds state objects rather than plain values, so every read sees the latest edit made anywhere
 * else in the form.
 */
internal class CreateTableButton(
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
    /**
     * Reading .value here, inside composition, subscribes this button to each holder, so it
     * recomposes and re-evaluates enabled whenever any of them changes.
     */
    @Composable
    operator fun invoke() {
        // The click handler reads values at click time, and the passcode is sent as null whenever
        // the switch is off, even if text remains. The button stays disabled while loading, when
        // the name is blank such as "   ", or when the passcode is switched on but blank.
        TactileGameButton(
            text = stringResource(R.string.create_table),
            onClick = {
                viewModel.createTable(
                    name = tableNameDelegate.value,
                    isListed = isListedDelegate.value,
                    passcode = if (usePasscodeDelegate.value) passcodeDelegate.value else null,
                    config =
                        TableConfig(
                            maxPlayers = maxPlayersDelegate.intValue,
                            boardMode = boardModeDelegate.value,
                            turnTimerSeconds = timerSecondsDelegate.intValue,
                            friendlyRobber = friendlyRobberDelegate.value,
                            robberDealsEnabled = robberDealsEnabledDelegate.value,
                        ),
                    onEnteredRoom = onCreated,
                )
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            containerColor = CatanColors.emeraldConfirm,
            icon = Icons.Default.Add,
            enabled =
                !stateDelegate.value.isLoading &&
                    tableNameDelegate.value.isNotBlank() &&
                    (!usePasscodeDelegate.value || passcodeDelegate.value.isNotBlank()),
        )
    }
}
