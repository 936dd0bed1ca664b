/*
 * Composes the lobby screen, where a player finds a waiting table and joins it either by tapping a
 * listed table or by typing a code. Data flows one way: the view model's uiState drives the
 * offline card, the table list and the error snackbars, while four remembered local states hold
 * the code field and any pending passcode prompt. Every join that may need a passcode goes through
 * the dialog at the bottom, which is open whenever passcodeTargetIdOrCode is non-null and hands
 * the target and typed passcode to viewModel.joinTable. TableSummaryCard draws one list row and
 * OfflineServerCard draws the retry prompt.
 */
package com.telvovio.catan.lobby

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.TableSummary
import com.telvovio.catan.ui.components.CatanTextField
import com.telvovio.catan.ui.components.EmptyStateCard
import com.telvovio.catan.ui.components.SetupParchmentCard
import com.telvovio.catan.ui.components.TabletopBackdrop
import com.telvovio.catan.ui.components.TabletopFilterPill
import com.telvovio.catan.ui.components.TabletopTopBar
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors

/**
 * The screen never calls onEnteredWaitingRoom itself; it only passes it to viewModel.joinTable as
 * onEnteredRoom, so leaving the lobby depends on the view model invoking it after a join.
 */
@Composable
fun TableBrowserScreen(
    viewModel: LobbyViewModel,
    onBack: () -> Unit,
    onCreateTable: () -> Unit,
    onEnteredWaitingRoom: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates that arrive in the background show up on return.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by state
    val context = LocalContext.current
    // Keyed on Unit, so it runs once when the screen enters composition and not on recompositions;
    // later refreshes come only from the top-bar button and the offline card's Retry.
    LaunchedEffect(Unit) { viewModel.refreshTables() }

    // These use remember rather than rememberSaveable, so the typed code and any open passcode
    // dialog are lost on a configuration change.
    val snackbarHostState = remember { SnackbarHostState() }
    val codeInput = remember { mutableStateOf("") }
    // Null means no dialog is shown. Otherwise it holds either a listed table's tableId or a
    // trimmed code typed by the user, and the dialog sends it unchanged as idOrCode.
    val passcodeTargetIdOrCode = remember { mutableStateOf<String?>(null) }
    // Only used as the argument of passcode_prompt_msg: either the table's name or the
    // join_with_code label.
    val passcodeTargetTitle = remember { mutableStateOf("") }
    val passcodeInput = remember { mutableStateOf("") }

    // Re-runs whenever either key changes, cancelling a snackbar still on screen. showSnackbar
    // suspends until the snackbar is dismissed or times out, so clearError is called only
    // afterwards. A network error takes precedence: the generic message is shown and the effect
    // returns without showing uiState.error, even if one is set.
    LaunchedEffect(uiState.error, uiState.networkError) {
        if (uiState.networkError) {
            snackbarHostState.showSnackbar(context.getString(R.string.err_network))
            viewModel.clearError()
            return@LaunchedEffect
        }
        // After clearError resets the error, the effect runs again and exits here with nothing to
        // show.
        val error = uiState.error ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(
            GameTextFormatter.errorMessage(context, error),
        )
        viewModel.clearError()
    }

    TabletopBackdrop {
        // The transparent container lets TabletopBackdrop show behind the whole Scaffold.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TabletopTopBar(
                    title = stringResource(R.string.title_lobby),
                    onBack = onBack,
                    actions = {
                        IconButton(onClick = { viewModel.refreshTables() }) {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = stringResource(R.string.refresh_tables),
                                tint = CatanColors.oceanDeep,
                            )
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    onClick = onCreateTable,
                    containerColor = CatanColors.emeraldConfirm,
                    contentColor = Color.White,
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text(stringResource(R.string.create_table)) },
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                SetupParchmentCard(
                    title = stringResource(R.string.join_battle_title),
                    subtitle = stringResource(R.string.join_battle_desc),
                ) {
                    // stringResource can only be called during composition, not inside the onClick
                    // lambda, so the label is resolved here and captured by the click handler.
                    val joinWithCodeTitle = stringResource(R.string.join_with_code)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CatanTextField(
                            value = codeInput.value,
                            onValueChange = { codeInput.value = it },
                            label = stringResource(R.string.join_with_code),
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // Joining by code never calls joinTable directly. It always opens the
                        // passcode dialog, because a typed code has no TableSummary and so no
                        // hasPasscode flag to check; leaving the passcode blank sends null. Input
                        // that is blank after trimming, such as "   ", does nothing.
                        TactileGameButton(
                            text = stringResource(R.string.join),
                            onClick = {
                                val code = codeInput.value.trim()
                                if (code.isNotBlank()) {
                                    passcodeTargetIdOrCode.value = code
                                    passcodeTargetTitle.value = joinWithCodeTitle
                                    // Clears a passcode left over from an earlier prompt, so it is
                                    // not sent to a different target.
                                    passcodeInput.value = ""
                                }
                            },
                            containerColor = CatanColors.oceanMid,
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val openOnlyLabel = stringResource(R.string.filter_open_only)
                    val openOnlySelected = state.value.openOnlyFilter
                    // Remembered per viewModel and state holder, so the same lambda survives
                    // recomposition. It reads state.value when clicked, so it always negates the
                    // current flag rather than the one captured at composition.
                    val openOnlyToggle = remember(viewModel, state) { { viewModel.setOpenOnlyFilter(!state.value.openOnlyFilter) } }
                    TabletopFilterPill(
                        label = openOnlyLabel,
                        selected = openOnlySelected,
                        onClick = openOnlyToggle,
                        leadingIcon = Icons.Default.EventSeat
                    )

                    val noPwLabel = stringResource(R.string.filter_no_passcode)
                    val noPwSelected = state.value.noPasscodeOnlyFilter
                    val noPwToggle = remember(viewModel, state) { { viewModel.setNoPasscodeOnlyFilter(!state.value.noPasscodeOnlyFilter) } }
                    TabletopFilterPill(
                        label = noPwLabel,
                        selected = noPwSelected,
                        onClick = noPwToggle,
                        leadingIcon = Icons.Default.LockOpen
                    )

                    val pl4Label = stringResource(R.string.players_4)
                    val pl4Selected = state.value.playersFilter == 4
                    // Tapping while 4 is selected clears the filter to null. Tapping while any other
                    // count or null is set replaces it with 4, so this pill never stacks with another
                    // player count.
                    val pl4Toggle = remember(viewModel, state) { { viewModel.setPlayersFilter(if (state.value.playersFilter == 4) null else 4) } }
                    TabletopFilterPill(
                        label = pl4Label,
                        selected = pl4Selected,
                        onClick = pl4Toggle,
                        leadingIcon = Icons.Default.Groups
                    )
                }

                if (state.value.isLoading) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = CatanColors.brassGold,
                        trackColor = CatanColors.walnutDark.copy(alpha = 0.5f)
                    )
                }
                Spacer(Modifier.height(12.dp))

                // Offline mode card: shown when server is unreachable
                if (uiState.listNetworkError && !uiState.isLoading) {
                    // The card is hidden while a load is in progress, so pressing Retry removes it
                    // until the refresh finishes and leaves listNetworkError true again.
                    OfflineServerCard(onRetry = { viewModel.refreshTables() })
                    Spacer(Modifier.height(12.dp))
                }

                // weight(1f) gives the list whatever height the Column has left after the cards
                // above, so only the list scrolls.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // While tables are loading and the list is still empty, neither branch adds an
                    // item, because items over an empty list emits nothing, so the list stays
                    // blank rather than showing the empty card.
                    if (uiState.tables.isEmpty() && !uiState.isLoading) {
                        item {
                            EmptyStateCard(
                                modifier = Modifier.fillMaxWidth(),
                                title = stringResource(R.string.empty_tables_title),
                                subtitle = stringResource(R.string.empty_tables_desc),
                            )
                        }
                    } else {
                        // tableId is the item key, keeping each row's identity across refreshes;
                        // keys must be unique within the list, so two summaries with the same
                        // tableId would fail.
                        items(uiState.tables, key = { it.tableId }) { table ->
                            TableSummaryCard(
                                table = table,
                                onClick = {
                                    if (table.hasPasscode) {
                                        // Locked tables open the dialog, titled with the table's
                                        // name. Open tables skip it and join at once with a null
                                        // passcode.
                                        passcodeTargetIdOrCode.value = table.tableId
                                        passcodeTargetTitle.value = table.name
                                        passcodeInput.value = ""
                                    } else {
                                        viewModel.joinTable(
                                            table.tableId,
                                            passcode = null,
                                            onEnteredRoom = onEnteredWaitingRoom,
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // Dismissing or cancelling only resets the target to null. Confirm also clears it before
    // calling joinTable, so the dialog closes at once whatever the join's outcome, and failures
    // come back through uiState as a snackbar. The !! there relies on the button existing only
    // while the dialog, and so a non-null target, is composed.
    if (passcodeTargetIdOrCode.value != null) {
        AlertDialog(
            onDismissRequest = { passcodeTargetIdOrCode.value = null },
            title = { Text(stringResource(R.string.passcode_required_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Shows the table name for a listed table, or the join_with_code label when a
                    // code was typed.
                    Text(
                        text = stringResource(R.string.passcode_prompt_msg, passcodeTargetTitle.value),
                        color = CatanColors.inkDark,
                    )
                    // The passcode field is always laid out left-to-right
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        // The passcode is not trimmed. Only an empty or whitespace-only entry
                        // becomes null through ifBlank; any other text is sent exactly as typed.
                        CatanTextField(
                            value = passcodeInput.value,
                            onValueChange = { passcodeInput.value = it },
                            label = stringResource(R.string.passcode_prompt),
                            singleLine = true,
                        )
                    }
                }
            },
            confirmButton = {
                TactileGameButton(
                    text = stringResource(R.string.join),
                    onClick = {
                        val targetIdOrCode = passcodeTargetIdOrCode.value!!
                        passcodeTargetIdOrCode.value = null
                        viewModel.joinTable(
                            idOrCode = targetIdOrCode,
                            passcode = passcodeInput.value.ifBlank { null },
                            onEnteredRoom = onEnteredWaitingRoom,
                        )
                    },
                    containerColor = CatanColors.emeraldConfirm,
                )
            },
            dismissButton = {
                TextButton(onClick = { passcodeTargetIdOrCode.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            containerColor = CatanColors.parchmentCream,
        )
    }
}

/**
 * The whole Surface and the Join button share the same onClick, so tapping anywhere on the card
 * acts like the button. Whether that opens the passcode dialog or joins directly is decided by the
 * caller's lambda, not here.
 */
@Composable
private fun TableSummaryCard(table: TableSummary, onClick: () -> Unit) {
    val context = LocalContext.current
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.parchmentCream.copy(alpha = 0.96f),
        border = BorderStroke(1.5.dp, CatanColors.brassGold),
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text column the row's width minus the spacer and button, so a
            // long name is clipped instead of pushing the Join button off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A name longer than one line is cut with an ellipsis.
                Text(
                    table.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = CatanColors.walnutDark,
                )
                Text(
                    text = stringResource(R.string.host_label, table.hostName),
                    style = MaterialTheme.typography.bodySmall,
                    color = CatanColors.inkMuted,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = CatanColors.parchmentWarm,
                        border = BorderStroke(1.dp, CatanColors.parchmentBorder),
                    ) {
                        // GameTextFormatter.tableSlots builds the slot text from the whole
                        // TableSummary, using context for resources.
                        Text(
                            text = GameTextFormatter.tableSlots(context, table),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = CatanColors.oceanDeep,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                    // The lock badge uses goldAccent when hasPasscode is true and emeraldConfirm
                    // otherwise: the same hue at 14% alpha for the fill, 55% for the border and
                    // full strength for the text.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (table.hasPasscode) CatanColors.goldAccent.copy(alpha = 0.14f) else CatanColors.emeraldConfirm.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, if (table.hasPasscode) CatanColors.goldAccent.copy(alpha = 0.55f) else CatanColors.emeraldConfirm.copy(alpha = 0.55f)),
                    ) {
                        Text(
                            text = stringResource(if (table.hasPasscode) R.string.locked_table_badge else R.string.open_table_badge),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = if (table.hasPasscode) CatanColors.goldAccent else CatanColors.emeraldConfirm,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = CatanColors.parchmentWarm,
                        border = BorderStroke(1.dp, CatanColors.parchmentBorder),
                    ) {
                        // GameTextFormatter.tableStatus turns the table's state into the third
                        // badge's label.
                        Text(
                            text = GameTextFormatter.tableStatus(context, table),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = CatanColors.inkDark,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.width(10.dp))
            // Same handler as the card's clickable modifier, so both paths behave identically.
            TactileGameButton(
                text = stringResource(R.string.join),
                onClick = onClick,
                containerColor = CatanColors.oceanMid,
            )
        }
    }
}

/**
 * Card shown when the server is unreachable.
 * Informs the user of offline status and offers a retry button.
 */
@Composable
private fun OfflineServerCard(onRetry: () -> Unit) {
    // The padding comes after fillMaxWidth, so it insets the Surface itself by 8dp on each side,
    // making this card narrower than the join card and the list rows.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        shape = RoundedCornerShape(20.dp),
        color = CatanColors.parchmentCream.copy(alpha = 0.96f),
        border = BorderStroke(1.5.dp, CatanColors.brassGold),
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // contentDescription is null because the title text beside it already states the
            // offline status.
            Icon(
                Icons.Default.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = CatanColors.walnutDark,
            )
            Text(
                text = stringResource(R.string.server_offline_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = CatanColors.walnutDark,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.server_offline_desc),
                style = MaterialTheme.typography.bodyMedium,
                color = CatanColors.inkMuted,
                textAlign = TextAlign.Center,
            )
            // onRetry is the caller's viewModel.refreshTables, the same call as the top-bar
            // refresh icon.
            TactileGameButton(
                text = stringResource(R.string.retry),
                onClick = onRetry,
                containerColor = CatanColors.oceanMid,
                icon = Icons.Default.Refresh,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
