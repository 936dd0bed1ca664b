/*
 * Shows the pre-game room of the active table from LobbyViewModel's uiState, and sends the user's
 * lobby actions back through the same view model. When there is no active table it calls
 * onBackToBrowser and draws nothing; when uiState holds a started game view it calls
 * onGameStarted. The local seat, found by the local player id, decides whether the host buttons,
 * the ready toggle or neither are shown. The passcode dialog's open flag lives here and the
 * content only opens it, while emoji reactions are gathered into one snapshot map that every seat
 * row reads.
 */
package com.telvovio.catan.lobby

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.ClientWsMessage
import com.telvovio.catan.model.DigitNormalizer
import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.SeatInfo
import com.telvovio.catan.model.TableDetail
import com.telvovio.catan.ui.components.TabletopBackdrop
import com.telvovio.catan.ui.components.TabletopStickyBottomDock
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors
import kotlinx.coroutines.CoroutineScope

@Composable
fun WaitingRoomScreen(
    viewModel: LobbyViewModel,
    onBackToBrowser: () -> Unit,
    onGameStarted: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates pause while the screen is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The scope is cancelled when this screen leaves composition, so work launched through it, by
    // the emoji collector or the content, stops with the screen.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    var showPasscodeDialog by remember { mutableStateOf(false) }
    // The typed passcode is never reset on confirm or cancel, so reopening the dialog shows the
    // last text entered.
    var newPasscode by remember { mutableStateOf("") }

    // A snapshot map, so any write to it recomposes the seat rows that read it.
    val activeSeatEmojis = remember { mutableStateMapOf<String, PlayerEmojiReaction>() }

    // Resolved during composition because stringResource cannot be called from click handlers or
    // coroutines later.
    val codeCopiedMsg = stringResource(R.string.code_copied)

    // Keyed on the view model, so collection starts once per view model and is cancelled when the
    // screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.emojiReactions.collect(EmojiReactionCollector(activeSeatEmojis, scope))
    }

    // Runs again each time startedGameView changes, so navigation fires when it goes from null to
    // a value, and again if it changes to another non-null value.
    LaunchedEffect(uiState.startedGameView) {
        if (uiState.startedGameView != null) {
            onGameStarted()
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, so the error is cleared only after it
    // has been seen. If a different error arrives first, this run is cancelled and the restarted
    // run shows and clears the newer one.
    LaunchedEffect(uiState.error) {
        val err = uiState.error ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(GameTextFormatter.errorMessage(context, err))
        viewModel.clearError()
    }

    // With no active table, the effect navigates back once and the return skips the whole layout,
    // including the passcode dialog.
    val table = uiState.activeTable ?: run {
        LaunchedEffect(Unit) { onBackToBrowser() }
        return
    }
    // Null when the local player holds no seat; isHost is then false and the bottom bar shows no
    // buttons.
    val mySeat = table.seats.firstOrNull { it.playerId == uiState.localPlayerId }
    val isHost = mySeat?.isHost == true
    // Colours already held by any seat, handed to the colour picker.
    val takenColors = table.seats.map { it.color }.toSet()

    TabletopBackdrop {
        // The transparent container lets TabletopBackdrop show behind the scaffold.
        Scaffold(
            topBar = { WaitingRoomTopBar(table, viewModel, onBackToBrowser) },
            bottomBar = { WaitingRoomBottomBar(isHost, viewModel, table, mySeat) },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent,
        ) { paddingValues ->
            WaitingRoomContent(
                paddingValues = paddingValues,
                table = table,
                context = context,
                isHost = isHost,
                uiState = uiState,
                viewModel = viewModel,
                clipboard = clipboard,
                scope = scope,
                codeCopiedMsg = codeCopiedMsg,
                snackbarHostState = snackbarHostState,
                onOpenPasscodeDialog = { showPasscodeDialog = true },
                mySeat = mySeat,
                takenColors = takenColors,
                activeSeatEmojis = activeSeatEmojis,
            )
        }
    }

    if (showPasscodeDialog) {
        // The passcode goes through DigitNormalizer.normalizePasscode before being sent. The
        // dialog closes at once without waiting for any server reply.
        AlertDialog(
            onDismissRequest = { showPasscodeDialog = false },
            confirmButton = {
                TactileGameButton(
                    text = stringResource(R.string.confirm),
                    onClick = {
                        val passcode = DigitNormalizer.normalizePasscode(newPasscode)
                        viewModel.sendLobbyMessage(ClientWsMessage.UpdatePasscode(passcode))
                        showPasscodeDialog = false
                    },
                    containerColor = CatanColors.emeraldConfirm,
                )
            },
            dismissButton = {
                TextButton(onClick = { showPasscodeDialog = false }) {
                    Text(
                        text = stringResource(R.string.cancel),
                        style = TextStyle(
                            fontFamily = FontFamily(Font(R.font.patrick_hand_regular)),
                            color = CatanColors.inkDark,
                        ),
                    )
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.change_passcode),
                    style = TextStyle(
                        fontFamily = FontFamily(Font(R.font.patrick_hand_bold)),
                        fontWeight = FontWeight.Bold,
                        color = CatanColors.inkDark,
                    ),
                )
            },
            text = {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Left-to-right is forced so the passcode field lays out the same way in
                    // right-to-left locales.
                    PasscodeTextField(
                        value = newPasscode,
                        onValueChange = { newPasscode = it },
                        isError = false,
                        enabled = true,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            },
            containerColor = CatanColors.parchmentCream,
        )
    }
}

/**
 * A guest toggles ready; the host adds bots while a seat is free and starts the game. The server
 * refuses a start with too few players or a guest not ready.
 */
@Composable
private fun WaitingRoomBottomBar(isHost: Boolean, viewModel: LobbyViewModel, table: TableDetail, mySeat: SeatInfo?) {
    // The host branch is checked first, so a host never sees the ready toggle.
    TabletopStickyBottomDock {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (isHost) {
                // Enabled only while a seat is free. For example, with maxPlayers 4, three seats
                // enable it and four disable it.
                TactileGameButton(
                    text = stringResource(R.string.add_bot),
                    onClick = { viewModel.sendLobbyMessage(ClientWsMessage.AddBot()) },
                    containerColor = CatanColors.oceanMid,
                    icon = Icons.Default.SmartToy,
                    enabled = table.seats.size < table.summary.config.maxPlayers,
                    modifier = Modifier.weight(1f),
                )
                // This client does no check before the start is sent.
                TactileGameButton(
                    text = stringResource(R.string.start_game),
                    onClick = { viewModel.sendLobbyMessage(ClientWsMessage.StartGame) },
                    containerColor = CatanColors.emeraldConfirm,
                    icon = Icons.Default.PlayArrow,
                    modifier = Modifier.weight(1f),
                )
            } else if (mySeat != null) {
                // Both the label and the colour follow the current ready flag, and a click sends
                // its negation. For example, isReady true sends SetReady(false), and the button
                // changes only once the server updates the seat.
                TactileGameButton(
                    text = stringResource(if (mySeat.isReady) R.string.not_ready else R.string.ready),
                    onClick = { viewModel.sendLobbyMessage(ClientWsMessage.SetReady(!mySeat.isReady)) },
                    containerColor = if (mySeat.isReady) CatanColors.walnutLight else CatanColors.emeraldConfirm,
                    icon = Icons.Default.Check,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** The table's info bar, the colour picker, the seats and a row of emoji to send. */
@Composable
private fun WaitingRoomContent(
    paddingValues: PaddingValues,
    table: TableDetail,
    context: Context,
    isHost: Boolean,
    uiState: LobbyUiState,
    viewModel: LobbyViewModel,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    codeCopiedMsg: String,
    snackbarHostState: SnackbarHostState,
    onOpenPasscodeDialog: () -> Unit,
    mySeat: SeatInfo?,
    takenColors: Set<PlayerColor>,
    activeSeatEmojis: SnapshotStateMap<String, PlayerEmojiReaction>,
) {
    // Keeps the newest uiState in one holder given to every seat row, so code that reads
    // state.value later sees the current state, not the one captured when the row was built.
    val state = rememberUpdatedState(uiState)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = CatanColors.walnutMid,
            border = BorderStroke(1.2.dp, CatanColors.brassGold),
        ) {
            // WaitingRoomInfoBar returns a composable that is invoked here right away, inside the
            // walnut surface.
            WaitingRoomInfoBar(
                table, context, clipboard, scope, codeCopiedMsg, isHost, snackbarHostState, onOpenPasscodeDialog,
            )()
        }
        WaitingRoomCard {
            // The picker gets the local seat and the taken colours, built the same way and invoked
            // at once.
            WaitingRoomColorPickerContent(mySeat, takenColors, viewModel)()
        }
        WaitingRoomCard {
            // One row per seat, in the order of table.seats. Without keys, rows are matched to
            // seats by position when the list changes.
            table.seats.forEach { seat ->
                WaitingRoomSeatContent(
                    CatanColors.playerColor(seat.color), seat, context, activeSeatEmojis, isHost, viewModel, state,
                ).Content()
            }
        }
        // Horizontal scroll keeps all emoji buttons on one line rather than wrapping them.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One button per EmojiReaction entry, in declaration order, each sending that emoji
            // through the view model.
            EmojiReaction.entries.forEach { emoji ->
                TextButton(onClick = { viewModel.sendEmoji(emoji) }) {
                    Text(emoji.unicode, style = MaterialTheme.typography.titleLarge)
                }
            }
        }
    }
}

@Composable
private fun WaitingRoomCard(content: @Composable ColumnScope.() -> Unit) {
    // Shared card style for the picker and the seat list, a parchment surface at 96% opacity.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.parchmentCream.copy(alpha = 0.96f),
        shadowElevation = 6.dp,
        border = BorderStroke(1.2.dp, CatanColors.brassGold),
    ) {
        // Passing the lambda straight to Column gives callers a ColumnScope receiver.
        Column(content = content)
    }
}

/** The table's join code, for the others to type in. */
@Composable
internal fun WaitingRoomScreenHeader(table: TableDetail) {
    // The table_code string resource is formatted with the table's code as its argument.
    Text(
        text = stringResource(R.string.table_code, table.summary.tableCode),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = CatanColors.brassLight,
    )
}
