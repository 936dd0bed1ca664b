/*
 * Builds the create-table form. Each setting lives in a remembered holder, and the same holders go
 * to the form cards and to the bottom dock. Edits in the cards write straight into those holders,
 * so the dock sees the latest choices without callbacks. The lobby view model's state is watched
 * for errors, which are shown in a snackbar and then cleared.
 */
package com.telvovio.catan.lobby

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.TableConfig
import com.telvovio.catan.ui.components.ParchmentCard
import com.telvovio.catan.ui.components.TabletopBackdrop
import com.telvovio.catan.ui.components.TabletopTopBar

/**
 * Owns the new table's settings, starting from TableConfig's defaults, and lays out the form's
 * sections; the dock's button creates the table and onCreated opens its waiting room.
 */
@Composable
fun CreateTableScreen(viewModel: LobbyViewModel, onBack: () -> Unit, onCreated: () -> Unit) {
    // The context turns error codes into strings for the snackbar and is also passed to the
    // options content.
    val context = LocalContext.current
    // Collection follows the lifecycle, so updates pause while the screen is not at least started.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    // A new TableConfig is built on every recomposition, but it is read only inside remember
    // blocks, so only the first composition's defaults seed the settings.
    val defaults = TableConfig()
    // Plain remember keeps each setting across recompositions but not across activity recreation.
    // The table starts unnamed and listed, with no passcode.
    val tableName = remember { mutableStateOf("") }
    val isListed = remember { mutableStateOf(true) }
    val usePasscode = remember { mutableStateOf(false) }
    val passcode = remember { mutableStateOf("") }
    val maxPlayers = remember { mutableIntStateOf(defaults.maxPlayers) }
    val boardMode = remember { mutableStateOf(defaults.boardMode) }
    val timerSeconds = remember { mutableIntStateOf(defaults.turnTimerSeconds) }
    val friendlyRobber = remember { mutableStateOf(defaults.friendlyRobber) }
    val robberDealsEnabled = remember { mutableStateOf(defaults.robberDealsEnabled) }
    val snackbarHostState = remember { SnackbarHostState() }

    // A refused or unreachable create shows here, as the table browser shows its errors.
    LaunchedEffect(state.value.error) {
        // The effect restarts whenever the error changes. When the key becomes null, it returns at
        // once and shows nothing.
        val error = state.value.error ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed. If the error changes first, this
        // run is cancelled and restarts with the newer error, so clearError is skipped for the
        // older one.
        snackbarHostState.showSnackbar(
            if (state.value.networkError) context.getString(R.string.err_network) else GameTextFormatter.errorMessage(context, error),
        )
        viewModel.clearError()
    }

    TabletopBackdrop {
        // The transparent container lets the backdrop show behind the bars and the form.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = { TabletopTopBar(title = stringResource(R.string.create_table), onBack = onBack) },
            bottomBar = {
                CreateTableDock(
                    viewModel, onCreated, tableName, isListed, usePasscode, passcode, maxPlayers, boardMode,
                    timerSeconds, friendlyRobber, robberDealsEnabled, state,
                )()
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                ParchmentCard { CreateTableSectionContent(tableName, usePasscode, passcode, isListed) }
                ParchmentCard {
                    // CreateTableOptionsContent is a ColumnScope extension, and ParchmentCard's
                    // content lambda supplies that scope.
                    CreateTableOptionsContent(maxPlayers, boardMode, context, timerSeconds, friendlyRobber, robberDealsEnabled)
                }
            }
        }
    }
}

