package com.telvovio.catan.lobby

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.ClientWsMessage
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.ui.components.TabletopBackdrop
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors

@Composable
fun WaitingRoomScreen(
    viewModel: LobbyViewModel,
    onBackToBrowser: () -> Unit,
    onGameStarted: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    var showPasscodeDialog by remember { mutableStateOf(false) }
    // Not reset when the dialog closes, so reopening it shows the last typed value.
    var newPasscode by remember { mutableStateOf("") }

    val activeSeatEmojis = remember { mutableStateMapOf<String, PlayerEmojiReaction>() }

    // Resolved during composition because stringResource cannot be called from click handlers or
    // coroutines.
    val codeCopiedMsg = stringResource(R.string.code_copied)

    // Keyed on the view model, so collection restarts only if a different view model is passed.
    // The screen-level scope is handed on instead of this effect's own scope.
    LaunchedEffect(viewModel) {
        viewModel.emojiReactions.collect { reaction -> activeSeatEmojis.emojiReactionCollector(reaction, scope) }
    }

    // Runs again each time startedGameView changes and calls onGameStarted whenever the new value
    // is non-null.
    LaunchedEffect(uiState.startedGameView) {
        if (uiState.startedGameView != null) {
            onGameStarted()
        }
    }

    // Keyed on the error value, so a new error restarts the effect and cancels the snackbar still
    // showing. The error is cleared only after showSnackbar returns, which happens when the
    // snackbar is dismissed.
    LaunchedEffect(uiState.error) {
        val err = uiState.error ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(GameTextFormatter.errorMessage(context, err))
        viewModel.clearError()
    }

    // With no active table the screen navigates back once and returns early, so nothing below is
    // composed. The effects above stay registered for this composition.
    val table = uiState.activeTable ?: run {
        LaunchedEffect(Unit) { onBackToBrowser() }
        return
    }
    // Null when the local player has no seat. isHost is then false.
    val mySeat = table.seats.firstOrNull { it.playerId == uiState.localPlayerId }
    val isHost = mySeat?.isHost == true
    val takenColors = table.seats.map { it.color }.toSet()

    TabletopBackdrop {
        Scaffold(
            topBar = { waitingRoomTopBar(table, viewModel, onBackToBrowser) },
            bottomBar = { waitingRoomBottomBar(isHost, viewModel, table, mySeat) },
            snackbarHost = { waitingRoomSnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent,
        ) { paddingValues ->
            waitingRoomContent(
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
        AlertDialog(
            onDismissRequest = { showPasscodeDialog = false },
            confirmButton = {
                TactileGameButton(
                    text = stringResource(R.string.confirm),
                    onClick = {
                        val passcode = newPasscode.takeIf { it.isNotBlank() }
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
                    text = stringResource(R.string.theme_toggle_light),
                    style = TextStyle(
                        fontFamily = FontFamily(Font(R.font.patrick_hand_bold)),
                        fontWeight = FontWeight.Bold,
                        color = CatanColors.inkDark,
                    ),
                )
            },
            text = {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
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
