/*
 * Wraps each read and write of the game screen's Compose state holders in a small private function
 * that just gets or sets the holder's value, or its longValue for the Long counters. Some payloads
 * sit beside a Long sequence counter, such as the award banner, the action toast and the bot
 * callout. Board animations, popups and card flights each have a Long id counter. Reading through
 * these functions still reads the holder's value, so Compose's tracking of that read is unchanged.
 * The two launchers at the end return at once and do their work in a coroutine of the caller's
 * scope: one shakes the board through a fixed set of offsets, and the other adds card flights to a
 * shared list and later removes them.
 */
package com.telvovio.catan.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.telvovio.catan.board.BoardAnimationEffects
import com.telvovio.catan.board.BoardTransform
import com.telvovio.catan.board.HexPayoutPopup
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.ui.components.ActionToastPayload
import com.telvovio.catan.ui.components.ActiveEmojiReaction
import com.telvovio.catan.ui.components.CardRevealEvent
import com.telvovio.catan.ui.components.DiceTossEvent
import com.telvovio.catan.ui.components.FlyingCardSpec
import com.telvovio.catan.ui.components.SpecialAwardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telvovio.catan.audio.SoundEffects
import com.telvovio.catan.board.BoardMath
import com.telvovio.catan.board.HexRippleAnim
import com.telvovio.catan.board.NumberChitPopAnim
import com.telvovio.catan.board.ParticleBurstAnim
import com.telvovio.catan.model.DomesticTradeOffer
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.RobberDealOffer
import com.telvovio.catan.ui.components.FlyingCardVisual
import com.telvovio.catan.ui.theme.CatanColors
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.telvovio.catan.R
import com.telvovio.catan.model.PlayerGameView
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.LayoutCoordinates
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.ui.components.ResourceCardChip
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.BuildingType
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvovio.catan.board.BuildingPopAnim
import com.telvovio.catan.board.CatanBoardCanvas
import com.telvovio.catan.board.PendingBoardSelection
import com.telvovio.catan.board.RoadBuildAnim
import com.telvovio.catan.board.RobberMoveAnim
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.tutorial.TutorialCoachOverlay
import com.telvovio.catan.tutorial.TutorialGuideState
import com.telvovio.catan.ui.components.CardRevealOverlay
import com.telvovio.catan.ui.components.DiceTossOverlay
import com.telvovio.catan.ui.components.SpecialAwardCard
import com.telvovio.catan.ui.components.SpecialAwardsHudDock
import com.telvovio.catan.ui.components.TabletopDicePair
import com.telvovio.catan.ui.components.TabletopFlightOverlay
import com.telvovio.catan.ui.components.VictoryConfettiOverlay
import kotlinx.coroutines.flow.StateFlow
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.model.TradeOfferResponse

/**
 * The game screen: the opponent strip on top, the board, the phase pill and the player's dock,
 * with the dice toss, card flights, reveals, toasts, award banner, bot callouts, emoji reactions
 * and the game-over overlay above them. New events in the log drive the sounds and effects.
 */
@Composable
fun GameScreen(
    viewModel: GameViewModel,
    soundEffects: SoundEffects,
    soundEnabled: Boolean,
    hapticsEnabled: Boolean,
    onBackToHome: () -> Unit,
    musicEnabled: Boolean,
    onToggleMusic: () -> Unit,
    tutorialState: StateFlow<TutorialGuideState>? = null,
    onTutorialAdvance: () -> Unit = {},
    onSkipTutorial: () -> Unit = {},
    onContinueFreePlay: () -> Unit = {},
    onExitTutorialToHome: () -> Unit = {},
) {
    val context = LocalContext.current
    val hostView = LocalView.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val uiStateDelegate = viewModel.uiState.collectAsStateWithLifecycle()

    val selectedStatsPlayerId = remember { mutableStateOf<String?>(null) }
    val showSpecialAwardsDialog = remember { mutableStateOf(false) }
    val awardBannerData = remember { mutableStateOf<Triple<SpecialAwardType, PublicPlayerInfo, Int>?>(null) }
    val awardBannerSeq = remember { mutableLongStateOf(0L) }
    val robberDealTargetHex = remember { mutableStateOf<HexCoord?>(null) }
    val actionToast = remember { mutableStateOf<ActionToastPayload?>(null) }
    val actionToastSeq = remember { mutableLongStateOf(0L) }
    val botCalloutText = remember { mutableStateOf<String?>(null) }
    val botCalloutSeq = remember { mutableLongStateOf(0L) }
    val floatingPayouts = remember { mutableStateOf<List<HexPayoutPopup>>(emptyList()) }
    val boardEffects = remember { mutableStateOf(BoardAnimationEffects()) }
    val nextBoardAnimId = remember { mutableLongStateOf(1L) }
    val lastRobberHex = remember { mutableStateOf(readUiState(uiStateDelegate).view?.robberHex) }
    val nextPopupId = remember { mutableLongStateOf(1L) }
    val clearPopupsSeq = remember { mutableLongStateOf(0L) }
    val overlayRootOffset = remember { mutableStateOf(Offset.Zero) }
    val boardTransform = remember { mutableStateOf(BoardTransform()) }
    val diceDockAnchor = remember { mutableStateOf<Offset?>(null) }
    val cardFlights = remember { mutableStateOf<List<FlyingCardSpec>>(emptyList()) }
    val nextFlightId = remember { mutableLongStateOf(1L) }
    val diceTossEvent = remember { mutableStateOf<DiceTossEvent?>(null) }
    val pendingDiceReveal = remember { mutableStateOf<PendingDiceReveal?>(null) }
    val displayedLastRoll = remember { mutableStateOf(readUiState(uiStateDelegate).view?.lastDiceRoll) }
    val cardRevealEvent = remember { mutableStateOf<CardRevealEvent?>(null) }
    val activeEmojiReactions = remember { mutableStateOf<List<ActiveEmojiReaction>>(emptyList()) }
    // Events already in the log when the screen opens (a resumed game) play no effects.
    val prevEventLog = remember { mutableStateOf(readUiState(uiStateDelegate).eventLog) }
    val topDockDp = remember { mutableStateOf(0.dp) }
    val bottomDockDp = remember { mutableStateOf(0.dp) }
    val boardShakeX = remember { Animatable(0f) }
    val resourceChipAnchors = remember { mutableStateMapOf<ResourceType, Offset>() }
    val playerChipAnchors = remember { mutableStateMapOf<String, Offset>() }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    BackHandler(onBack = onBackToHome)

    // Emoji reactions from every player, shown for a while over the board.
    LaunchedEffect(viewModel, soundEnabled) {
        viewModel.emojiReactions.collect(
            EmojiReactionCollector(soundEffects, soundEnabled, scope, uiStateDelegate, activeEmojiReactions)
        )
    }

    // New events at the head of the log: sounds, board effects, dice toss, toasts, reveals, callouts.
    val uiState = readUiState(uiStateDelegate)
    LaunchedEffect(uiState.eventLog, uiState.view != null) {
        val state = readUiState(uiStateDelegate)
        val view = state.view ?: return@LaunchedEffect
        val newCount = findPrependedCount(readPrevEventLog(prevEventLog), state.eventLog)
        writePrevEventLog(prevEventLog, state.eventLog)
        // The log is newest first; effects play oldest first.
        for (event in state.eventLog.take(newCount).asReversed()) {
            playGameEventSfx(event, soundEffects, soundEnabled, skipAwardVictory = false, skipResourceGain = true)
            fun playerOf(id: String?) = view.players.firstOrNull { it.id == id }
            when (event) {
                is GameEvent.DiceRolled -> {
                    val id = readNextBoardAnimId(nextBoardAnimId)
                    writeNextBoardAnimId(nextBoardAnimId, id + 1L)
                    writeDiceTossEvent(diceTossEvent, DiceTossEvent(id, event.die1, event.die2))
                    writePendingDiceReveal(pendingDiceReveal, PendingDiceReveal(id, event.die1 + event.die2, emptyMap(), view))
                }
                is GameEvent.ResourcesProduced -> readPendingDiceReveal(pendingDiceReveal)?.let { reveal ->
                    writePendingDiceReveal(pendingDiceReveal, reveal.copy(payouts = event.payouts))
                }
                is GameEvent.RobberMoved -> {
                    val from = readLastRobberHex(lastRobberHex)
                    if (from != null && from != event.hex) {
                        val id = readNextBoardAnimId(nextBoardAnimId)
                        writeNextBoardAnimId(nextBoardAnimId, id + 1L)
                        writeBoardEffects(boardEffects, readBoardEffects(boardEffects).copy(robberMove = RobberMoveAnim(id, from, event.hex)))
                        scope.launch { clearRobberMoveEffect(id, boardEffects) }
                    }
                    scope.launch { robberMoveEffect(event, nextBoardAnimId, scope, boardEffects, boardShakeX) }
                }
                is GameEvent.RoadBuilt -> {
                    val id = readNextBoardAnimId(nextBoardAnimId)
                    writeNextBoardAnimId(nextBoardAnimId, id + 1L)
                    val color = playerOf(event.playerId)?.color ?: PlayerColor.RED
                    writeBoardEffects(boardEffects, readBoardEffects(boardEffects).let { it.copy(roadBuilds = it.roadBuilds + RoadBuildAnim(id, event.edge, color)) })
                    scope.launch { clearRoadBuildEffect(boardEffects, id) }
                }
                is GameEvent.SettlementBuilt, is GameEvent.CityBuilt -> {
                    val id = readNextBoardAnimId(nextBoardAnimId)
                    writeNextBoardAnimId(nextBoardAnimId, id + 1L)
                    val isCity = event is GameEvent.CityBuilt
                    val vertex = if (event is GameEvent.CityBuilt) event.vertex else (event as GameEvent.SettlementBuilt).vertex
                    val color = playerOf(eventActorId(event))?.color ?: PlayerColor.RED
                    writeBoardEffects(boardEffects, readBoardEffects(boardEffects).let { it.copy(buildingPops = it.buildingPops + BuildingPopAnim(id, vertex, isCity, color)) })
                    // A city pops for 800 ms, a settlement for 680 ms; each is cleared 120 ms after its pop ends.
                    scope.launch { clearBuildingPopEffect(boardEffects, id, if (isCity) 920L else 800L) }
                }
                is GameEvent.LongestRoadUpdated, is GameEvent.LargestArmyUpdated -> {
                    val longest = event is GameEvent.LongestRoadUpdated
                    val holder = playerOf(if (event is GameEvent.LongestRoadUpdated) event.newOwnerId else (event as GameEvent.LargestArmyUpdated).newOwnerId)
                    if (holder != null) {
                        val metric = if (event is GameEvent.LongestRoadUpdated) event.length else (event as GameEvent.LargestArmyUpdated).size
                        writeAwardBannerData(awardBannerData, Triple(if (longest) SpecialAwardType.LONGEST_ROAD else SpecialAwardType.LARGEST_ARMY, holder, metric))
                        writeAwardBannerSeq(awardBannerSeq, readAwardBannerSeq(awardBannerSeq) + 1L)
                    }
                }
                is GameEvent.DevCardPlayed -> playerOf(event.playerId)?.let { actor ->
                    val id = readNextBoardAnimId(nextBoardAnimId)
                    writeNextBoardAnimId(nextBoardAnimId, id + 1L)
                    writeCardRevealEvent(cardRevealEvent, CardRevealEvent.DevCardReveal(id, event.cardType, actor.displayName, actor.color))
                }
                is GameEvent.MaritimeTradeExecuted -> playerOf(event.playerId)?.let { actor ->
                    writeActionToast(actionToast, ActionToastPayload.MaritimeTradeToast(actor.displayName, actor.color, event.gave, event.gaveAmount, event.received))
                    writeActionToastSeq(actionToastSeq, readActionToastSeq(actionToastSeq) + 1L)
                }
                is GameEvent.DomesticTradeCompleted -> playerOf(event.fromPlayerId)?.let { actor ->
                    val message = GameTextFormatter.formatEvent(context, event, view.players).orEmpty()
                    writeActionToast(actionToast, ActionToastPayload.DomesticTradeToast(actor.displayName, actor.color, message, event.gave, event.received))
                    writeActionToastSeq(actionToastSeq, readActionToastSeq(actionToastSeq) + 1L)
                }
                is GameEvent.ResourceStolen -> playerOf(event.thiefId)?.let { actor ->
                    val message = GameTextFormatter.formatEvent(context, event, view.players).orEmpty()
                    writeActionToast(actionToast, ActionToastPayload.StealToast(actor.color, message))
                    writeActionToastSeq(actionToastSeq, readActionToastSeq(actionToastSeq) + 1L)
                }
                else -> Unit
            }
            if (event is GameEvent.RobberMoved) writeLastRobberHex(lastRobberHex, event.hex)
            // A bot says what it just did.
            val actor = playerOf(eventActorId(event))
            if (actor != null && actor.isBot) {
                GameTextFormatter.formatEvent(context, event, view.players)?.let { line ->
                    writeBotCalloutText(botCalloutText, line)
                    writeBotCalloutSeq(botCalloutSeq, readBotCalloutSeq(botCalloutSeq) + 1L)
                }
            }
        }
        if (readLastRobberHex(lastRobberHex) == null) writeLastRobberHex(lastRobberHex, view.robberHex)
        if (readDisplayedLastRoll(displayedLastRoll) == null && readDiceTossEvent(diceTossEvent) == null) {
            writeDisplayedLastRoll(displayedLastRoll, view.lastDiceRoll)
        }
    }

    // Online no events arrive, so the dice dock follows the view's last roll.
    LaunchedEffect(uiState.view?.lastDiceRoll) {
        if (uiState.connectionStatus != ConnectionStatus.OFFLINE_LOCAL) writeDisplayedLastRoll(displayedLastRoll, uiState.view?.lastDiceRoll)
    }

    // A refused action shows its message, then the error is cleared.
    LaunchedEffect(uiState.latestError) {
        val error = uiState.latestError ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(GameTextFormatter.errorMessage(context, error))
        viewModel.clearError()
    }

    // Transient overlays hide themselves after a while.
    LaunchedEffect(readActionToastSeq(actionToastSeq)) {
        delay(3200)
        writeActionToast(actionToast, null)
    }
    LaunchedEffect(readBotCalloutSeq(botCalloutSeq)) {
        delay(2400)
        writeBotCalloutText(botCalloutText, null)
    }
    LaunchedEffect(readAwardBannerSeq(awardBannerSeq)) {
        delay(4200)
        writeAwardBannerData(awardBannerData, null)
    }
    LaunchedEffect(readClearPopupsSeq(clearPopupsSeq)) {
        delay(2300)
        writeFloatingPayouts(floatingPayouts, emptyList())
    }

    val view = uiState.view
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CatanColors.oceanDeep)
            .onGloballyPositioned { writeOverlayRootOffset(overlayRootOffset, it.positionInRoot()) },
    ) {
        if (view == null) return@Box
        // Pass-and-play: the curtain names the next player and hides the board until they are ready.
        val curtainPlayer = view.players.firstOrNull { it.id == uiState.pendingPassAndPlayPlayerId }
        if (curtainPlayer != null) {
            PassAndPlayCurtain(curtainPlayer.displayName, onReady = viewModel::acknowledgePassAndPlay)
            return@Box
        }
        CatanBoardCanvas(
            view = view,
            interactionMode = uiState.interactionMode,
            pendingSelection = uiState.pendingSelection,
            onVertexTapped = viewModel::onVertexTapped,
            onEdgeTapped = viewModel::onEdgeTapped,
            onHexTapped = viewModel::onHexTapped,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { translationX = boardShakeX.value }
                .testTag("game_board"),
            contentPadding = PaddingValues(
                top = readTopDockDp(topDockDp).dp,
                bottom = readBottomDockDp(bottomDockDp).dp,
            ),
            floatingPayouts = readFloatingPayouts(floatingPayouts),
            boardEffects = readBoardEffects(boardEffects),
            onTransformChanged = { writeBoardTransform(boardTransform, it) },
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .onGloballyPositioned { writeTopDockDp(topDockDp, with(density) { it.size.height.toDp().value }) },
        ) {
            OpponentStrip(
                view = view,
                connectionStatus = uiState.connectionStatus,
                turnSecondsRemaining = uiState.turnSecondsRemaining,
                musicEnabled = musicEnabled,
                onToggleMusic = onToggleMusic,
                onBack = onBackToHome,
                onOpenLog = { viewModel.setLogSheetVisible(true) },
                onOpenEmoji = { writeShowEmojiPicker(showEmojiPicker, !readShowEmojiPicker(showEmojiPicker)) },
                onPlayerClick = { writeSelectedStatsPlayerId(selectedStatsPlayerId, it.id) },
                onPlayerAnchorMeasured = { id, center -> playerChipAnchors[id] = center },
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                val roll = readDisplayedLastRoll(displayedLastRoll)
                if (roll != null) {
                    TabletopDicePair(
                        die1 = roll.first,
                        die2 = roll.second,
                        animKey = roll,
                        modifier = Modifier.onGloballyPositioned {
                            writeDiceDockAnchor(diceDockAnchor, it.boundsInRoot().center)
                        },
                    )
                } else {
                    Spacer(Modifier.size(1.dp))
                }
                SpecialAwardsHudDock(
                    longestRoadHolder = view.players.firstOrNull { it.id == view.longestRoadOwnerId },
                    longestRoadLength = view.longestRoadLength,
                    largestArmyHolder = view.players.firstOrNull { it.id == view.largestArmyOwnerId },
                    largestArmySize = view.largestArmySize,
                    onClick = { writeShowSpecialAwardsDialog(showSpecialAwardsDialog, true) },
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onGloballyPositioned { writeBottomDockDp(bottomDockDp, with(density) { it.size.height.toDp().value }) },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SnackbarHost(snackbarHostState)
            PhasePill(view = view, activeTool = uiState.activeBuildTool, modifier = Modifier.padding(bottom = 6.dp))
            val pending = uiState.pendingSelection
            if (pending != null && view.isViewerTurn) {
                val dealTargets = if (pending is PendingBoardSelection.Hex && view.robberDealsEnabled) {
                    GameViewModel.eligibleRobberDealTargets(view, pending.coord)
                } else {
                    emptyList()
                }
                PendingSelectionButtons(soundEffects, soundEnabled, viewModel, pending, dealTargets, hostView, hapticsEnabled, robberDealTargetHex)
            }
            val activeDeal = view.activeRobberDeal
            if (activeDeal != null && activeDeal.fromPlayerId == view.viewerPlayerId) {
                val targetName = view.players.firstOrNull { it.id == activeDeal.targetPlayerId }?.displayName.orEmpty()
                WaitingRobberDealRow(targetName, soundEffects, soundEnabled, viewModel, activeDeal)
            }
            if (uiState.showBuildSheet) {
                BuildToolChoice(
                    view = view,
                    onSelect = { tool ->
                        soundEffects.playUiClick(soundEnabled)
                        viewModel.selectBuildTool(tool)
                    },
                    onBuyDevCard = {
                        soundEffects.playUiClick(soundEnabled)
                        viewModel.setBuildSheetVisible(false)
                        viewModel.submitAction(GameAction.BuyDevCard)
                    },
                    onDismiss = { viewModel.setBuildSheetVisible(false) },
                )
            }
            BottomPlayerDock(
                view = view,
                activeTool = uiState.activeBuildTool,
                isDiceRolling = readDiceTossEvent(diceTossEvent) != null,
                onRollDice = {
                    soundEffects.vibrateTap(hostView, hapticsEnabled)
                    viewModel.submitAction(GameAction.RollDice)
                },
                onOpenBuild = {
                    soundEffects.playUiClick(soundEnabled)
                    viewModel.setBuildSheetVisible(!uiState.showBuildSheet)
                },
                onCancelBuild = { viewModel.cancelPendingSelection() },
                onOpenTrade = { viewModel.setTradeSheetVisible(true) },
                onOpenDevCards = { viewModel.setDevCardSheetVisible(true) },
                onEndTurn = {
                    soundEffects.playUiClick(soundEnabled)
                    viewModel.submitAction(GameAction.EndTurn)
                },
                onResourceAnchorMeasured = { res, center -> resourceChipAnchors[res] = center },
            )
        }

        // Bot callouts, toasts and the award banner stack under the top strip.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = readTopDockDp(topDockDp).dp + 8.dp, start = 16.dp, end = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AnimatedVisibility(visible = readBotCalloutText(botCalloutText) != null, enter = fadeIn(), exit = fadeOut(), content = botCalloutContent(botCalloutText))
            AnimatedVisibility(visible = readActionToast(actionToast) != null, enter = fadeIn(), exit = fadeOut()) {
                ActionToastOverlay(actionToast)
            }
            AnimatedVisibility(visible = readAwardBannerData(awardBannerData) != null, enter = fadeIn(), exit = fadeOut()) {
                AwardBannerOverlay(awardBannerData)
            }
        }

        if (readShowEmojiPicker(showEmojiPicker)) {
            EmojiPicker(
                onPick = { emoji ->
                    writeShowEmojiPicker(showEmojiPicker, false)
                    viewModel.sendEmoji(emoji)
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = readTopDockDp(topDockDp).dp + 4.dp, end = 8.dp),
            )
        }

        // Emoji reactions from the table, newest at the bottom.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 12.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            readActiveEmojiReactions(activeEmojiReactions).forEach { active ->
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = CatanColors.walnutDark.copy(alpha = 0.9f),
                    border = BorderStroke(1.5.dp, CatanColors.playerColor(active.senderColor)),
                ) {
                    Text(
                        text = active.reaction.emoji.unicode + " " + active.senderName,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = CatanColors.parchmentCream,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        TabletopFlightOverlay(flights = readCardFlights(cardFlights), modifier = Modifier.fillMaxSize())
        DiceTossOverlay(
            event = readDiceTossEvent(diceTossEvent),
            dockTarget = readDiceDockAnchor(diceDockAnchor)?.let { it - readOverlayRootOffset(overlayRootOffset) },
            onFinished = {
                val toss = readDiceTossEvent(diceTossEvent)
                writeDiceTossEvent(diceTossEvent, null)
                if (toss != null) writeDisplayedLastRoll(displayedLastRoll, toss.die1 to toss.die2)
                readPendingDiceReveal(pendingDiceReveal)?.let { reveal ->
                    writePendingDiceReveal(pendingDiceReveal, null)
                    releaseDiceReveal(
                        soundEffects, soundEnabled, scope, resourceChipAnchors, playerChipAnchors, boardEffects,
                        nextBoardAnimId, boardShakeX, nextPopupId, floatingPayouts, clearPopupsSeq, boardTransform,
                        nextFlightId, overlayRootOffset, cardFlights, reveal,
                    )
                }
            },
        )
        CardRevealOverlay(
            event = readCardRevealEvent(cardRevealEvent),
            onDismiss = { writeCardRevealEvent(cardRevealEvent, null) },
        )

        val winner = view.players.firstOrNull { it.id == view.winnerId }
        if (view.phase == TurnPhase.GAME_OVER && winner != null) {
            // Another winner's hidden victory point cards count only in the GameWon event's total.
            val wonVp = uiState.eventLog.firstNotNullOfOrNull { (it as? GameEvent.GameWon)?.totalVp }
            val winnerVp = if (winner.id == view.viewerPlayerId) view.viewerTotalVp else wonVp ?: winner.visibleVp
            val trophyScale = remember { Animatable(0.6f) }
            val vpCount = remember { Animatable(0f) }
            LaunchedEffect(winner.id) {
                launch { trophyScale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy)) }
                vpCount.animateTo(winnerVp.toFloat(), tween(durationMillis = 900))
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable(enabled = false) {},
            )
            VictoryConfettiOverlay(winnerColor = winner.color, modifier = Modifier.fillMaxSize())
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                shape = RoundedCornerShape(20.dp),
                color = CatanColors.parchmentCream,
                border = BorderStroke(2.dp, CatanColors.brassGold),
                shadowElevation = 12.dp,
            ) {
                GameOverVictoryContent(winner.color, winner.displayName, winnerVp, context, trophyScale, vpCount, onBackToHome)
            }
        }

        val statsPlayer = view.players.firstOrNull { it.id == readSelectedStatsPlayerId(selectedStatsPlayerId) }
        if (statsPlayer != null) {
            Dialog(onDismissRequest = { writeSelectedStatsPlayerId(selectedStatsPlayerId, null) }) {
                Surface(shape = RoundedCornerShape(18.dp), color = CatanColors.parchmentCream) {
                    PlayerStatsDialogContent(
                        player = statsPlayer,
                        context = context,
                        vpDisplay = if (statsPlayer.id == view.viewerPlayerId) view.viewerTotalVp else statsPlayer.visibleVp,
                        onDismiss = { writeSelectedStatsPlayerId(selectedStatsPlayerId, null) },
                    )
                }
            }
        }
        if (readShowSpecialAwardsDialog(showSpecialAwardsDialog)) {
            Dialog(onDismissRequest = { writeShowSpecialAwardsDialog(showSpecialAwardsDialog, false) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SpecialAwardCard(
                        SpecialAwardType.LONGEST_ROAD,
                        view.players.firstOrNull { it.id == view.longestRoadOwnerId },
                        view.longestRoadLength,
                        Modifier.weight(1f),
                    )
                    SpecialAwardCard(
                        SpecialAwardType.LARGEST_ARMY,
                        view.players.firstOrNull { it.id == view.largestArmyOwnerId },
                        view.largestArmySize,
                        Modifier.weight(1f),
                    )
                }
            }
        }

        // The sheets and dialogs the game state offers.
        GameSheetsAndDialogs(view, uiState, viewModel, robberDealTargetHex)

        // The tutorial's coach card, under the top strip, when a tutorial state is given.
        if (tutorialState != null) {
            val guide by tutorialState.collectAsStateWithLifecycle()
            TutorialCoachOverlay(
                guide = guide,
                onAdvance = onTutorialAdvance,
                onSkip = onSkipTutorial,
                onKeepPlaying = onContinueFreePlay,
                onExit = onExitTutorialToHome,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = readTopDockDp(topDockDp).dp + 8.dp, start = 10.dp, end = 10.dp),
            )
        }
    }
}

// The build choice the dock's Build button opens: road, settlement or city, each placed on the
// board next, or a development card, bought at once.
@Composable
private fun BuildToolChoice(
    view: PlayerGameView,
    onSelect: (ActiveBuildTool) -> Unit,
    onBuyDevCard: () -> Unit,
    onDismiss: () -> Unit,
) {
    val viewer = view.viewerInfo()
    Surface(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.94f),
        border = BorderStroke(1.dp, CatanColors.brassGold),
    ) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TactileGameButton(
                    text = stringResource(R.string.road),
                    onClick = { onSelect(ActiveBuildTool.ROAD) },
                    containerColor = CatanColors.oceanMid,
                    enabled = viewer.remainingRoads > 0,
                    modifier = Modifier.weight(1f),
                )
                TactileGameButton(
                    text = stringResource(R.string.settlement),
                    onClick = { onSelect(ActiveBuildTool.SETTLEMENT) },
                    containerColor = CatanColors.emeraldConfirm,
                    enabled = viewer.remainingSettlements > 0,
                    modifier = Modifier.weight(1f),
                )
                TactileGameButton(
                    text = stringResource(R.string.city),
                    onClick = { onSelect(ActiveBuildTool.CITY) },
                    containerColor = CatanColors.goldAccent,
                    enabled = viewer.remainingCities > 0,
                    modifier = Modifier.weight(1f),
                )
                TactileGameButton(
                    text = stringResource(R.string.cancel),
                    onClick = onDismiss,
                    containerColor = CatanColors.walnutLight,
                    contentColor = CatanColors.parchmentCream,
                    modifier = Modifier.weight(1f),
                )
            }
            // Enabled while the deck holds cards.
            TactileGameButton(
                text = stringResource(R.string.dev_card),
                onClick = onBuyDevCard,
                containerColor = CatanColors.walnutLight,
                contentColor = CatanColors.brassLight,
                icon = Icons.Default.AutoAwesome,
                enabled = view.remainingDevDeckCount > 0,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// Accessors for the game screen's delegated state, and the launchers for the board shake
// and the card flights.

// ─────────────────────────────────────────────────────────────────────────────
// Top-level helpers
// ─────────────────────────────────────────────────────────────────────────────

private fun readUiState(uiStateDelegate: State<GameUiState>): GameUiState = uiStateDelegate.value

private fun readSelectedStatsPlayerId(selectedStatsPlayerIdDelegate: MutableState<String?>): String? =
    selectedStatsPlayerIdDelegate.value

private fun writeSelectedStatsPlayerId(selectedStatsPlayerIdDelegate: MutableState<String?>, value: String?) {
    selectedStatsPlayerIdDelegate.value = value
}

private fun readShowSpecialAwardsDialog(showSpecialAwardsDialogDelegate: MutableState<Boolean>): Boolean =
    showSpecialAwardsDialogDelegate.value

private fun writeShowSpecialAwardsDialog(showSpecialAwardsDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showSpecialAwardsDialogDelegate.value = value
}

/**
 * The banner is either a whole Triple or null. A Triple can't be changed in place, so changing any
 * one part means writing a new Triple.
 */
private fun readAwardBannerData(
    awardBannerDataDelegate: MutableState<Triple<SpecialAwardType, PublicPlayerInfo, Int>?>
): Triple<SpecialAwardType, PublicPlayerInfo, Int>? = awardBannerDataDelegate.value

private fun writeAwardBannerData(
    awardBannerDataDelegate: MutableState<Triple<SpecialAwardType, PublicPlayerInfo, Int>?>,
    value: Triple<SpecialAwardType, PublicPlayerInfo, Int>?
) {
    awardBannerDataDelegate.value = value
}

private fun readRobberDealTargetHex(robberDealTargetHexDelegate: MutableState<HexCoord?>): HexCoord? =
    robberDealTargetHexDelegate.value

private fun writeRobberDealTargetHex(robberDealTargetHexDelegate: MutableState<HexCoord?>, value: HexCoord?) {
    robberDealTargetHexDelegate.value = value
}

/**
 * Kept beside the banner payload and stored as a primitive through MutableLongState's longValue,
 * so reads and writes don't box the Long.
 */
private fun readAwardBannerSeq(awardBannerSeqDelegate: MutableLongState): Long =
    awardBannerSeqDelegate.longValue

private fun writeAwardBannerSeq(awardBannerSeqDelegate: MutableLongState, value: Long) {
    awardBannerSeqDelegate.longValue = value
}

private fun readActionToast(actionToastDelegate: MutableState<ActionToastPayload?>): ActionToastPayload? =
    actionToastDelegate.value

private fun writeActionToast(actionToastDelegate: MutableState<ActionToastPayload?>, value: ActionToastPayload?) {
    actionToastDelegate.value = value
}

private fun readActionToastSeq(actionToastSeqDelegate: MutableLongState): Long =
    actionToastSeqDelegate.longValue

private fun writeActionToastSeq(actionToastSeqDelegate: MutableLongState, value: Long) {
    actionToastSeqDelegate.longValue = value
}

private fun readBotCalloutText(botCalloutTextDelegate: MutableState<String?>): String? =
    botCalloutTextDelegate.value

private fun writeBotCalloutText(botCalloutTextDelegate: MutableState<String?>, value: String?) {
    botCalloutTextDelegate.value = value
}

private fun readBotCalloutSeq(botCalloutSeqDelegate: MutableLongState): Long =
    botCalloutSeqDelegate.longValue

private fun writeBotCalloutSeq(botCalloutSeqDelegate: MutableLongState, value: Long) {
    botCalloutSeqDelegate.longValue = value
}

/**
 * The List type is read-only, so an update must write a new list, as launchFlights does with plus
 * and filterNot.
 */
private fun readFloatingPayouts(floatingPayoutsDelegate: MutableState<List<HexPayoutPopup>>): List<HexPayoutPopup> =
    floatingPayoutsDelegate.value

private fun writeFloatingPayouts(floatingPayoutsDelegate: MutableState<List<HexPayoutPopup>>, value: List<HexPayoutPopup>) {
    floatingPayoutsDelegate.value = value
}

private fun readBoardEffects(boardEffectsDelegate: MutableState<BoardAnimationEffects>): BoardAnimationEffects =
    boardEffectsDelegate.value

private fun writeBoardEffects(boardEffectsDelegate: MutableState<BoardAnimationEffects>, value: BoardAnimationEffects) {
    boardEffectsDelegate.value = value
}

/**
 * Reading and writing are separate calls, so taking the next id means a read, then using the
 * value, then a write-back.
 */
private fun readNextBoardAnimId(nextBoardAnimIdDelegate: MutableLongState): Long =
    nextBoardAnimIdDelegate.longValue

private fun writeNextBoardAnimId(nextBoardAnimIdDelegate: MutableLongState, value: Long) {
    nextBoardAnimIdDelegate.longValue = value
}

private fun readLastRobberHex(lastRobberHexDelegate: MutableState<HexCoord?>): HexCoord? =
    lastRobberHexDelegate.value

private fun writeLastRobberHex(lastRobberHexDelegate: MutableState<HexCoord?>, value: HexCoord?) {
    lastRobberHexDelegate.value = value
}

/**
 * Works like the board animation id counter: a plain read paired with a separate write.
 */
private fun readNextPopupId(nextPopupIdDelegate: MutableLongState): Long = nextPopupIdDelegate.longValue

private fun writeNextPopupId(nextPopupIdDelegate: MutableLongState, value: Long) {
    nextPopupIdDelegate.longValue = value
}

private fun readClearPopupsSeq(clearPopupsSeqDelegate: MutableLongState): Long =
    clearPopupsSeqDelegate.longValue

private fun writeClearPopupsSeq(clearPopupsSeqDelegate: MutableLongState, value: Long) {
    clearPopupsSeqDelegate.longValue = value
}

private fun readOverlayRootOffset(overlayRootOffsetDelegate: MutableState<Offset>): Offset =
    overlayRootOffsetDelegate.value

private fun writeOverlayRootOffset(overlayRootOffsetDelegate: MutableState<Offset>, value: Offset) {
    overlayRootOffsetDelegate.value = value
}

private fun readBoardTransform(boardTransformDelegate: MutableState<BoardTransform>): BoardTransform =
    boardTransformDelegate.value

private fun writeBoardTransform(boardTransformDelegate: MutableState<BoardTransform>, value: BoardTransform) {
    boardTransformDelegate.value = value
}

/**
 * Null until a value is written.
 */
private fun readDiceDockAnchor(diceDockAnchorDelegate: MutableState<Offset?>): Offset? =
    diceDockAnchorDelegate.value

private fun writeDiceDockAnchor(diceDockAnchorDelegate: MutableState<Offset?>, value: Offset?) {
    diceDockAnchorDelegate.value = value
}

private fun readCardFlights(cardFlightsDelegate: MutableState<List<FlyingCardSpec>>): List<FlyingCardSpec> =
    cardFlightsDelegate.value

private fun writeCardFlights(cardFlightsDelegate: MutableState<List<FlyingCardSpec>>, value: List<FlyingCardSpec>) {
    cardFlightsDelegate.value = value
}

/**
 * Ids from this counter are what launchFlights collects into its set and later filters on.
 */
private fun readNextFlightId(nextFlightIdDelegate: MutableLongState): Long = nextFlightIdDelegate.longValue

private fun writeNextFlightId(nextFlightIdDelegate: MutableLongState, value: Long) {
    nextFlightIdDelegate.longValue = value
}

private fun readDiceTossEvent(diceTossEventDelegate: MutableState<DiceTossEvent?>): DiceTossEvent? =
    diceTossEventDelegate.value

private fun writeDiceTossEvent(diceTossEventDelegate: MutableState<DiceTossEvent?>, value: DiceTossEvent?) {
    diceTossEventDelegate.value = value
}

private fun readPendingDiceReveal(pendingDiceRevealDelegate: MutableState<PendingDiceReveal?>): PendingDiceReveal? =
    pendingDiceRevealDelegate.value

private fun writePendingDiceReveal(pendingDiceRevealDelegate: MutableState<PendingDiceReveal?>, value: PendingDiceReveal?) {
    pendingDiceRevealDelegate.value = value
}

/**
 * Null stands for no roll to display; otherwise the pair is written whole.
 */
private fun readDisplayedLastRoll(displayedLastRollDelegate: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? =
    displayedLastRollDelegate.value

private fun writeDisplayedLastRoll(displayedLastRollDelegate: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>?) {
    displayedLastRollDelegate.value = value
}

private fun readCardRevealEvent(cardRevealEventDelegate: MutableState<CardRevealEvent?>): CardRevealEvent? =
    cardRevealEventDelegate.value

private fun writeCardRevealEvent(cardRevealEventDelegate: MutableState<CardRevealEvent?>, value: CardRevealEvent?) {
    cardRevealEventDelegate.value = value
}

private fun readActiveEmojiReactions(
    activeEmojiReactionsDelegate: MutableState<List<ActiveEmojiReaction>>
): List<ActiveEmojiReaction> = activeEmojiReactionsDelegate.value

/**
 * Like the other list states, this is replaced by writing a new list rather than changed in place.
 */
private fun writeActiveEmojiReactions(
    activeEmojiReactionsDelegate: MutableState<List<ActiveEmojiReaction>>,
    value: List<ActiveEmojiReaction>
) {
    activeEmojiReactionsDelegate.value = value
}

private fun readShowEmojiPicker(showEmojiPickerDelegate: MutableState<Boolean>): Boolean =
    showEmojiPickerDelegate.value

private fun writeShowEmojiPicker(showEmojiPickerDelegate: MutableState<Boolean>, value: Boolean) {
    showEmojiPickerDelegate.value = value
}

private fun readEmojiButtonAnchor(emojiButtonAnchorDelegate: MutableState<Offset?>): Offset? =
    emojiButtonAnchorDelegate.value

private fun writeEmojiButtonAnchor(emojiButtonAnchorDelegate: MutableState<Offset?>, value: Offset?) {
    emojiButtonAnchorDelegate.value = value
}

/**
 * Each animateTo suspends until its step ends, so the six steps run in order for about 6 × 36 =
 * 216 ms. If a newer shake starts on the same Animatable, Animatable cancels the running
 * animation, so the older coroutine's animateTo throws CancellationException and only the newest
 * shake continues.
 */
private fun triggerBoardShake(scope: CoroutineScope, boardShakeX: Animatable<Float, AnimationVector1D>) {
    scope.launch {
        // The offsets swing both ways with shrinking size and end at 0f, so the board comes to
        // rest where it started. Every step lasts 36 ms whatever its distance, so the -5 to 5
        // swing moves faster than the final -1.5 to 0 step.
        listOf(-5f, 5f, -3.5f, 3.5f, -1.5f, 0f).forEach { x ->
            boardShakeX.animateTo(x, tween(durationMillis = 36))
        }
    }
}

private fun launchFlights(
    scope: CoroutineScope,
    cardFlights: MutableState<List<FlyingCardSpec>>,
    specs: List<FlyingCardSpec>
) {
    // Returning here adds nothing and launches nothing. It also keeps maxOf from being called on
    // an empty list, where it would throw NoSuchElementException.
    if (specs.isEmpty()) return

    // Only these ids are removed later, so flights added by other calls stay in the list. The
    // HashSet gives a quick membership check inside filterNot.
    val ids = specs.asSequence().map { it.id }.toHashSet()
    // The delay lasts until the latest-ending flight is done, plus 90 ms. For example, specs
    // (delay 0, duration 400) and (delay 120, duration 400) end at 400 and 520, so maxEndMs = 520
    // + 90 = 610.
    val maxEndMs = specs.maxOf { it.delayMs + it.durationMs } + 90L
    // Appends to the list as it stands now, so flights still running from earlier calls stay. The
    // write replaces the list rather than changing the old one.
    writeCardFlights(cardFlights, readCardFlights(cardFlights) + specs)

    // Drop the launched flights once the last one has finished.
    scope.launch {
        // The delay counts from this launch, which is the same moment the specs were added, so the
        // removal falls after the last flight's own delay and duration.
        delay(maxEndMs)
        // Reads the list again at removal time, not the list from launch, so flights added in the
        // meantime are kept. Any entry whose id is in the set is dropped, including one added
        // later with a reused id.
        writeCardFlights(cardFlights, readCardFlights(cardFlights).filterNot { it.id in ids })
    }
}

/*
 * Turns a pending dice reveal into board animations, alongside small helpers that read and write
 * Compose state and send robber-deal and trade actions to the view model. releaseDiceReveal takes
 * fresh ids from several MutableLongState counters and adds effects to the shared
 * BoardAnimationEffects state. It then launches coroutines on the given scope that remove those
 * effects after a fixed delay. Card flights start at hex centres taken from the current
 * BoardTransform and end at chip anchors shifted into the overlay's frame.
 */
/**
 * Always pops the number chit, then either shakes the board on a 7 or, when payouts exist, shows
 * popups, ripples and card flights. Each counter is read and then advanced by the number of ids
 * used, so ids never repeat across calls that share the counters.
 */
private fun releaseDiceReveal(
    soundEffects: SoundEffects,
    soundEnabled: Boolean,
    scope: CoroutineScope,
    resourceChipAnchors: SnapshotStateMap<ResourceType, Offset>,
    playerChipAnchors: SnapshotStateMap<String, Offset>,
    boardEffects: MutableState<BoardAnimationEffects>,
    nextBoardAnimId: MutableLongState,
    boardShakeX: Animatable<Float, AnimationVector1D>,
    nextPopupId: MutableLongState,
    floatingPayouts: MutableState<List<HexPayoutPopup>>,
    clearPopupsSeq: MutableLongState,
    boardTransform: MutableState<BoardTransform>,
    nextFlightId: MutableLongState,
    overlayRootOffset: MutableState<Offset>,
    cardFlights: MutableState<List<FlyingCardSpec>>,
    reveal: PendingDiceReveal,
) {
    // Number chit pop for the rolled sum
    val effects = readBoardEffects(boardEffects)
    // Advancing the counter means two consecutive rolls of the same sum still give
    // NumberChitPopAnim values with different ids.
    val chitId = readNextBoardAnimId(nextBoardAnimId)
    writeNextBoardAnimId(nextBoardAnimId, chitId + 1L)
    writeBoardEffects(boardEffects, effects.copy(chitPop = NumberChitPopAnim(chitId, reveal.rollSum)))

    // On a 7 the method returns after the shake, so payouts in the reveal are never shown.
    if (reveal.rollSum == 7) {
        triggerBoardShake(scope, boardShakeX)
        return
    }

    val payouts = reveal.payouts
    if (payouts.isNotEmpty()) {
        soundEffects.playResourceGain(soundEnabled)
        val hexPopups = buildHexPayoutPopups(
            reveal.snapshotView,
            reveal.rollSum,
            payouts,
            readNextPopupId(nextPopupId),
        )
        if (hexPopups.isNotEmpty()) {
            // The counter value passed as the starting id is advanced by the number of popups
            // returned, for example from 40 to 43 for three popups, and only when at least one
            // popup came back.
            writeNextPopupId(nextPopupId, readNextPopupId(nextPopupId) + hexPopups.size)
            writeFloatingPayouts(floatingPayouts, hexPopups)
            writeClearPopupsSeq(clearPopupsSeq, readClearPopupsSeq(clearPopupsSeq) + 1L)

            // Hex ripple on each producing hex
            val ripples = hexPopups.map { popup ->
                val rippleId = readNextBoardAnimId(nextBoardAnimId)
                writeNextBoardAnimId(nextBoardAnimId, rippleId + 1L)
                HexRippleAnim(rippleId, popup.hex, CatanColors.resourceColor(popup.resource))
            }
            // These ids let the delayed cleanup remove only this batch of ripples.
            val rippleIds = ripples.mapTo(HashSet()) { it.id }
            writeBoardEffects(
                boardEffects,
                readBoardEffects(boardEffects).copy(hexRipples = readBoardEffects(boardEffects).hexRipples + ripples)
            )
            // The filter runs on the latest hexRipples, so ripples added by another roll during
            // the 1080 ms survive.
            scope.launch {
                delay(1080)
                val current = readBoardEffects(boardEffects)
                writeBoardEffects(
                    boardEffects,
                    current.copy(hexRipples = current.hexRipples.filter { it.id !in rippleIds })
                )
            }

            // When hexSize is not above zero, flights are skipped while popups and ripples still
            // run.
            if (readBoardTransform(boardTransform).hexSize > 0f) {
                val specs = mutableListOf<FlyingCardSpec>()
                val viewerId = reveal.snapshotView.viewerPlayerId
                // A viewer with no payout gets an empty map, so every viewer-card check below
                // fails.
                val viewerGains = payouts[viewerId] ?: emptyMap()
                // idx is shared by every hex and both card kinds, so all flights form one
                // staggered sequence. A viewer card at idx 0 starts at 0 ms, an opponent card at
                // idx 1 starts at 1*80+40 = 120 ms, and a viewer card at idx 2 starts at 180 ms.
                var idx = 0
                for (popup in hexPopups) {
                    val hexCenterScreen = readBoardTransform(boardTransform).origin +
                        BoardMath.hexToPixel(popup.hex, readBoardTransform(boardTransform).hexSize)
                    // Viewer's own card
                    val viewerTarget = resourceChipAnchors[popup.resource]
                    // Without a chip anchor for the resource, no card is added and idx does not
                    // advance.
                    if ((viewerGains[popup.resource] ?: 0) > 0 && viewerTarget != null) {
                        val flightId = readNextFlightId(nextFlightId)
                        writeNextFlightId(nextFlightId, flightId + 1L)
                        // Subtracting overlayRootOffset puts the end point in the overlay's
                        // coordinate frame.
                        specs.add(FlyingCardSpec(
                            id = flightId,
                            visual = FlyingCardVisual.ResourceCard(popup.resource),
                            start = hexCenterScreen,
                            end = viewerTarget - readOverlayRootOffset(overlayRootOffset),
                            delayMs = idx * 90L,
                            durationMs = 920L,
                            trailColor = CatanColors.resourceColor(popup.resource),
                        ))
                        idx++
                    }
                    // Opponents' cards
                    for ((pid, gains) in payouts) {
                        if (pid == viewerId) continue
                        if ((gains[popup.resource] ?: 0) <= 0) continue
                        val oppTarget = playerChipAnchors[pid] ?: continue
                        // idx never resets, so once it is past 10 each later hex still adds one
                        // opponent card before the break ends its loop. Viewer cards are not
                        // capped.
                        val flightId = readNextFlightId(nextFlightId)
                        writeNextFlightId(nextFlightId, flightId + 1L)
                        specs.add(FlyingCardSpec(
                            id = flightId,
                            visual = FlyingCardVisual.ResourceCard(popup.resource),
                            start = hexCenterScreen,
                            end = oppTarget - readOverlayRootOffset(overlayRootOffset),
                            delayMs = idx * 80L + 40L,
                            durationMs = 840L,
                        ))
                        // stop adding opponent cards for this hex once the index passes 10
                        if (++idx > 10) break
                    }
                }
                launchFlights(scope, cardFlights, specs)
            }
        }
    }
}

// ── Particle bursts ────────────────────────────────────────────────────────────

// Adds the burst to the board effects and removes it again after removeAfterMs.
private fun enqueueParticleBurst(
    scope: CoroutineScope,
    boardEffects: MutableState<BoardAnimationEffects>,
    burst: ParticleBurstAnim,
    removeAfterMs: Long = 800L,
) {
    // New bursts are added to the list already in state, so bursts that are still running keep
    // playing.
    writeBoardEffects(
        boardEffects,
        readBoardEffects(boardEffects).copy(particleBursts = readBoardEffects(boardEffects).particleBursts + burst)
    )
    scope.launch {
        delay(removeAfterMs)
        val current = readBoardEffects(boardEffects)
        // Removal filters by id against the latest list, so other bursts added during the delay
        // are kept. Every burst sharing this id would be removed together.
        writeBoardEffects(
            boardEffects,
            current.copy(particleBursts = current.particleBursts.filterNot { it.id == burst.id })
        )
    }
}

private fun readPrevEventLog(state: MutableState<List<GameEvent>>): List<GameEvent> = state.value
private fun writePrevEventLog(state: MutableState<List<GameEvent>>, list: List<GameEvent>) { state.value = list }
/**
 * These helpers pass Dp as a raw dp Float; writing converts back with .dp, so 12f is stored as
 * 12.dp.
 */
private fun readTopDockDp(state: MutableState<Dp>): Float = state.value.value
private fun writeTopDockDp(state: MutableState<Dp>, value: Float) { state.value = value.dp }
private fun readBottomDockDp(state: MutableState<Dp>): Float = state.value.value
private fun writeBottomDockDp(state: MutableState<Dp>, value: Float) { state.value = value.dp }
private fun readPhasePillBottomDp(state: MutableState<Dp>): Float = state.value.value
private fun writePhasePillBottomDp(state: MutableState<Dp>, value: Float) { state.value = value.dp }
private fun proposeRobberDeal(
    viewModel: GameViewModel,
    dealHex: HexCoord,
    robberDealTargetHex: MutableState<HexCoord?>,
    targetId: String,
    res: ResourceType
) {
    // The target hex is cleared before submitting, and the action carries dealHex, not the
    // cleared state.
    writeRobberDealTargetHex(robberDealTargetHex, null)
    viewModel.submitAction(GameAction.ProposeRobberDeal(targetId, dealHex, res))
}

private fun respondToRobberDeal(
    viewModel: GameViewModel,
    incomingRobberDeal: RobberDealOffer,
    accept: Boolean
) {
    // Only the offer id and the accept flag are sent.
    viewModel.submitAction(GameAction.RespondToRobberDeal(incomingRobberDeal.id, accept))
}

private fun respondToTrade(
    viewModel: GameViewModel,
    incomingOffer: DomesticTradeOffer,
    accept: Boolean
) {
    // Like the robber-deal response, this sends just the trade offer id and the choice.
    viewModel.submitAction(GameAction.RespondToTrade(incomingOffer.id, accept))
}

/*
 * Builds the top bar of the game screen from a PlayerGameView: a back button, one tappable chip
 * per player in the view's order, an optional turn timer badge, a music toggle, a log button and a
 * thin separator. The active player's chip animates to a slightly larger scale, lighter colors and
 * a thicker border whenever view.activePlayerId changes. Each chip reports its center in root
 * coordinates through onPlayerAnchorMeasured, so a caller can place things relative to a player.
 * All user actions leave through the callbacks, and the composable keeps no state of its own apart
 * from the animation state.
 */
// Opponent strip at the top of the game screen: the reconnecting notice, one chip per player,
// the turn timer badge and the music and log controls.
@Composable
private fun OpponentStrip(
    view: PlayerGameView,
    connectionStatus: ConnectionStatus,
    turnSecondsRemaining: Int?,
    musicEnabled: Boolean,
    onToggleMusic: () -> Unit,
    onBack: () -> Unit,
    onOpenLog: () -> Unit,
    onOpenEmoji: () -> Unit,
    onPlayerClick: (PublicPlayerInfo) -> Unit,
    onPlayerAnchorMeasured: (playerId: String, centerInRoot: Offset) -> Unit = { _, _ -> },
) {
    // The context is read here only to get resources.getQuantityString for the plural
    // victory-point label on each chip.
    val context = LocalContext.current
    Surface(
        color = CatanColors.walnutDark.copy(alpha = 0.94f),
        shadowElevation = 6.dp,
    ) {
        Column(
            modifier = Modifier.statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The red notice appears only for RECONNECTING. Every other ConnectionStatus value
            // leaves it out, so the player row sits directly under the status bar inset.
            if (connectionStatus == ConnectionStatus.RECONNECTING) {
                Text(
                    text = stringResource(R.string.connection_reconnecting),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CatanColors.crimsonAlert)
                        .padding(horizontal = 12.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The chips each take weight(1f), so they share whatever width is left after the
            // fixed-size back button, timer badge, music toggle and log button. With more players
            // each chip gets narrower, and long names are cut off with an ellipsis.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.size(34.dp)) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                // The animate*AsState calls inside this loop are remembered by their call
                // position. Their state therefore follows the chip at each index of view.players,
                // not a particular player id.
                view.players.forEach { player ->
                    val isActive = player.id == view.activePlayerId
                    // Current turn: brighter (cream) chip and slight scale.
                    val scale by animateFloatAsState(
                        targetValue = if (isActive) 1.03f else 1.0f,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
                        label = "playerChipScale",
                    )
                    // Colors fade over a fixed 260 ms tween, while the scale above uses a bouncy
                    // spring. On a turn change the scale can briefly overshoot 1.03 before it
                    // settles, but the colors never overshoot.
                    val containerColor by animateColorAsState(
                        targetValue = if (isActive) CatanColors.parchmentCream else CatanColors.walnutMid,
                        animationSpec = tween(durationMillis = 260),
                        label = "playerChipBg",
                    )
                    val borderColor by animateColorAsState(
                        targetValue = if (isActive) CatanColors.brassLight else CatanColors.walnutLight,
                        animationSpec = tween(durationMillis = 260),
                        label = "playerChipBorder",
                    )
                    // The viewer's own chip shows view.viewerTotalVp, and every other chip shows
                    // player.visibleVp. For example, if viewerTotalVp is 7, the viewer's chip
                    // reads 7 whatever the viewer's visibleVp holds.
                    val isViewer = player.id == view.viewerPlayerId
                    val displayedVp = if (isViewer) view.viewerTotalVp else player.visibleVp
                    // onGloballyPositioned fires again after any layout or position change, so the
                    // same player id can be reported many times. The caller should let each report
                    // overwrite the last one. Because graphicsLayer scales about the center by
                    // default, the reported center is the same whether the chip is at 1.0 or 1.03.
                    Surface(
                        onClick = { onPlayerClick(player) },
                        modifier = Modifier
                            .weight(1f)
                            // Player chip center in root coordinates
                            .onGloballyPositioned { coords ->
                                onPlayerAnchorMeasured(player.id, coords.boundsInRoot().center)
                            }
                            .graphicsLayer {
                                // Scaling in graphicsLayer affects only drawing, not layout. The
                                // enlarged active chip never pushes its neighbours aside and can
                                // cover part of the 5 dp gap between chips.
                                scaleX = scale
                                scaleY = scale
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = containerColor,
                        border = BorderStroke(if (isActive) 2.dp else 1.dp, borderColor),
                    ) {
                        // SpaceBetween keeps the swatch and name group at the left edge and pushes
                        // the victory-point label to the right edge of the chip.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp, vertical = 3.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Color swatch, brighter on the current turn.
                                val swatchColor = when {
                                    // For the active player, the player's color is blended a
                                    // quarter of the way toward white; other players keep the
                                    // plain color from playerColor.
                                    isActive -> lerp(CatanColors.playerColor(player.color), Color.White, 0.25f)
                                    else -> CatanColors.playerColor(player.color)
                                }
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .background(swatchColor, CircleShape),
                                )
                                // The active name uses the larger titleSmall style, so in the same
                                // chip width it may be cut off with an ellipsis sooner than it
                                // would be as labelLarge.
                                Text(
                                    text = player.displayName,
                                    style = when {
                                        isActive -> MaterialTheme.typography.titleSmall
                                        else -> MaterialTheme.typography.labelLarge
                                    },
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // displayedVp is passed twice: the first use chooses the plural form,
                            // and the second fills the number into the string. For instance, 1
                            // selects the singular form in English, while 0 or 5 select the other
                            // form.
                            MetricLabel(
                                text = context.resources.getQuantityString(R.plurals.home_victory_points_short, displayedVp, displayedVp),
                                color = Color.Black,
                            )
                        }
                    }
                }
                // The badge is shown whenever a value is present, including 0. Only null hides it.
                if (turnSecondsRemaining != null) {
                    ActionTimerBadge(seconds = turnSecondsRemaining)
                }
                // The circular surface only draws the background and border: full walnutMid with a
                // brass border when music is on, a dimmed translucent fill when it is off. Clicks
                // are passed to MusicToggleContent through onToggleMusic.
                Surface(
                    modifier = Modifier.size(32.dp),
                    shape = CircleShape,
                    color = if (musicEnabled) CatanColors.walnutMid else CatanColors.walnutLight.copy(alpha = 0.7f),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    border = BorderStroke(1.dp, if (musicEnabled) CatanColors.brassGold else CatanColors.walnutLight),
                ) {
                    MusicToggleContent(enabled = musicEnabled, onClick = onToggleMusic)
                }
                IconButton(onClick = onOpenEmoji, modifier = Modifier.size(34.dp)) {
                    Icon(imageVector = Icons.Default.EmojiEmotions, contentDescription = stringResource(R.string.send_emoji))
                }
                // The log button matches the back button's 34 dp size, so both ends of the row
                // line up.
                IconButton(onClick = onOpenLog, modifier = Modifier.size(34.dp)) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.List, contentDescription = stringResource(R.string.game_log))
                }
            }
            // ── Amber separator line ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.8.dp)
                    .background(CatanColors.brassGold.copy(alpha = 0.7f)),
            )
        }
    }
}

/*
 * Builds the local player's dock from a PlayerGameView and a set of tap callbacks. It derives a
 * few phase flags, then draws a chip row for every resource type and, when a flag allows it, one
 * row of action buttons. The dock holds no game state of its own. Every button only calls the
 * callback it was given. Each chip reports its centre in root coordinates through
 * onResourceAnchorMeasured, so the caller can place effects over a given resource.
 */

@Composable
private fun BottomPlayerDock(
    view: PlayerGameView,
    activeTool: ActiveBuildTool,
    isDiceRolling: Boolean = false,
    onRollDice: () -> Unit,
    onOpenBuild: () -> Unit,
    onCancelBuild: () -> Unit,
    onOpenTrade: () -> Unit,
    onOpenDevCards: () -> Unit,
    onEndTurn: () -> Unit,
    onResourceAnchorMeasured: (ResourceType, Offset) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Counts held cards plus cards bought this turn, so a card just bought still raises the count
    // and enables the buttons. For example, 2 held and 1 new give 3.
    val myTotalDevCards = view.viewerDevCards.size + view.viewerNewlyBoughtDevCards.size

    // Any of the four setup phases counts as setup whoever is acting, and setup hides the action
    // row entirely.
    val isSetupPhase =
        view.phase == TurnPhase.SETUP_ROUND_1_SETTLEMENT ||
            view.phase == TurnPhase.SETUP_ROUND_1_ROAD ||
            view.phase == TurnPhase.SETUP_ROUND_2_SETTLEMENT ||
            view.phase == TurnPhase.SETUP_ROUND_2_ROAD

    // The phase is shared by all players, so these flags also require the viewer's turn. Another
    // player's PRE_ROLL gives false here.
    val isPreRollTurn = view.isViewerTurn && view.phase == TurnPhase.PRE_ROLL
    val isMainTurn = view.isViewerTurn && view.phase == TurnPhase.MAIN_TURN
    // This is true while another player acts, or in any other non-setup phase, as long as the
    // viewer holds a card. If another player is in MAIN_TURN and the viewer holds 1 card, it is
    // true. With 0 cards it is false and no action row appears.
    val showWaitDevButton = !isPreRollTurn && !isMainTurn && !isSetupPhase && myTotalDevCards > 0

    // Only the top corners are rounded, and the fill is 95% opaque, so the board beneath shows
    // faintly.
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.95f),
        shadowElevation = 10.dp
    ) {
        // The navigation bar inset pads the whole column, which keeps the buttons above the system
        // bar, and the gold strip stays at the very top.
        Column(
            modifier = Modifier
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Elegant golden border accent on top of the bottom dock
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                CatanColors.brassGold.copy(alpha = 0.4f),
                                CatanColors.brassLight,
                                CatanColors.brassGold.copy(alpha = 0.4f)
                            )
                        )
                    )
            )

            Column(
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Every chip gets weight 1, so the chips share the row width equally whatever
                // their amounts.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chips follow the enum's declaration order. A resource missing from the map
                    // shows as 0 instead of being skipped.
                    ResourceType.entries.forEach { resource ->
                        val amount = view.viewerResources[resource] ?: 0
                        val resLabel = GameTextFormatter.resourceName(context, resource)
                        // The lambda is remembered per resource and callback, so the same instance
                        // is reused across recompositions. A new instance is built only when the
                        // callback itself changes.
                        val localAnchor = remember(resource, onResourceAnchorMeasured) {
                            { coords: LayoutCoordinates ->
                                onResourceAnchorMeasured(resource, coords.boundsInRoot().center)
                            }
                        }
                        // After layout, and whenever the chip moves, the callback gets the centre
                        // of its root bounds. A chip spanning x 100 to 180 reports x 140.
                        ResourceCardChip(
                            resource = resource,
                            count = amount,
                            label = resLabel,
                            modifier = Modifier
                                .weight(1f)
                                .onGloballyPositioned(localAnchor)
                        )
                    }
                }

                // During setup, or while waiting with no dev cards, the dock shows only the chips.
                if (isPreRollTurn || isMainTurn || showWaitDevButton) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Roll Dice has weight 1.45 against 1.00 for the dev card button. It
                        // therefore takes about 59% of the row, since 1.45 divided by 2.45 is
                        // about 0.59.
                        if (isPreRollTurn) {
                            // Roll Dice button is large, prominent, and gold-themed
                            TactileGameButton(
                                text = stringResource(id = R.string.roll_dice),
                                onClick = onRollDice,
                                containerColor = CatanColors.goldAccent,
                                icon = Icons.Default.Casino,
                                modifier = Modifier.weight(1.45f)
                            )
                            // The label appends the formatted total. Unlike the main-turn buttons,
                            // this one ignores isDiceRolling and is disabled only at zero cards.
                            TactileGameButton(
                                text = stringResource(id = R.string.dev_cards) + " (${GameTextFormatter.num(context, myTotalDevCards)})",
                                onClick = onOpenDevCards,
                                containerColor = CatanColors.walnutLight,
                                contentColor = CatanColors.parchmentCream,
                                enabled = myTotalDevCards > 0,
                                modifier = Modifier.weight(1.00f)
                            )
                        } else if (isMainTurn) {
                            // While a build tool is active, a full-width Cancel replaces all four
                            // main-turn buttons. This prevents trading or ending the turn
                            // mid-placement.
                            if (activeTool != ActiveBuildTool.NONE) {
                                TactileGameButton(
                                    text = stringResource(id = R.string.cancel),
                                    onClick = onCancelBuild,
                                    containerColor = CatanColors.walnutLight,
                                    contentColor = CatanColors.parchmentCream,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            } else {
                                // All main-turn actions are disabled while the dice animation
                                // runs, so no action can start before the roll settles.
                                TactileGameButton(
                                    text = stringResource(id = R.string.build),
                                    onClick = onOpenBuild,
                                    containerColor = CatanColors.oceanMid,
                                    icon = Icons.Default.Construction,
                                    enabled = !isDiceRolling,
                                    modifier = Modifier.weight(1.0f)
                                )
                                TactileGameButton(
                                    text = stringResource(id = R.string.trade),
                                    onClick = onOpenTrade,
                                    containerColor = CatanColors.goldAccent,
                                    icon = Icons.Default.SwapHoriz,
                                    enabled = !isDiceRolling,
                                    modifier = Modifier.weight(1.0f)
                                )
                                // To save width, this button shows only the count and an icon. The
                                // weights here are 1.0, 1.0, 0.82 and 1.05, which sum to 3.87, so
                                // this button gets about 21% of the row.
                                TactileGameButton(
                                    text = GameTextFormatter.num(context, myTotalDevCards),
                                    onClick = onOpenDevCards,
                                    containerColor = CatanColors.walnutLight,
                                    contentColor = CatanColors.brassLight,
                                    icon = Icons.Default.AutoAwesome,
                                    enabled = !isDiceRolling && myTotalDevCards > 0,
                                    modifier = Modifier.weight(0.82f)
                                )
                                // End Turn gets the largest weight in this row, 1.05, and shares
                                // the isDiceRolling gate.
                                TactileGameButton(
                                    text = stringResource(id = R.string.end_turn),
                                    onClick = onEndTurn,
                                    containerColor = CatanColors.emeraldConfirm,
                                    enabled = !isDiceRolling,
                                    modifier = Modifier.weight(1.05f)
                                )
                            }
                        } else {
                            // Outside the viewer's pre-roll and main turn: only the Dev Cards button, to look at the cards.
                            TactileGameButton(
                                text = stringResource(id = R.string.dev_cards) + " (${GameTextFormatter.num(context, myTotalDevCards)})",
                                onClick = onOpenDevCards,
                                containerColor = CatanColors.walnutLight,
                                contentColor = CatanColors.parchmentCream,
                                icon = Icons.Default.AutoAwesome,
                                enabled = myTotalDevCards > 0,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }

            }
        }
    }
}

/*
 * Helpers for turning game events into screen feedback: they find which events are new at the head
 * of an event list, play a matching sound per event, name the player behind an event, and build
 * per-hex payout popups for a dice roll. The functions share no state and depend only on their
 * arguments. The only side effects are the calls made on SoundEffects.
 */
/**
 * Number of events at the front of [current] that are new compared to [previous]: the smallest k for which
 * [current] without its first k events equals the start of [previous]. Returns the whole size when nothing matches.
 */
private fun findPrependedCount(previous: List<GameEvent>, current: List<GameEvent>): Int {
    if (previous.isEmpty()) return current.size
    // Example: previous [A,B,C] and current [X,A,B]; k=0 compares [X,A,B] with [A,B,C] and fails,
    // while k=1 compares [A,B] with [A,B] and returns 1. At k=current.size both sides are empty,
    // so a non-empty previous always ends the loop there at the latest.
    for (k in 0..current.size) {
        val tailLen = current.size - k
        // The length check keeps take(tailLen) a true prefix of previous, so a tail longer than
        // previous is never counted as a match.
        if (tailLen <= previous.size && current.drop(k) == previous.take(tailLen)) {
            return k
        }
    }
    return current.size
}

private fun playGameEventSfx(
    event: GameEvent,
    soundEffects: SoundEffects,
    soundEnabled: Boolean,
    /** Skips the victory sound for longest road and largest army updates. */
    skipAwardVictory: Boolean,
    /** Skips the resource-gain sound for produced resources. */
    skipResourceGain: Boolean = false,
) {
    // Event types not listed below fall through to the else branch and make no sound.
    when (event) {
        is GameEvent.DiceRolled -> soundEffects.playDice(soundEnabled)
        is GameEvent.ResourcesProduced -> {
            if (!skipResourceGain) soundEffects.playResourceGain(soundEnabled)
        }
        is GameEvent.RobberMoved -> soundEffects.playRobber(soundEnabled)
        is GameEvent.GameWon -> soundEffects.playVictory(soundEnabled)
        is GameEvent.LongestRoadUpdated ->
            if (event.newOwnerId != null && !skipAwardVictory) {
                soundEffects.playVictory(soundEnabled)
            }
        is GameEvent.LargestArmyUpdated ->
            if (event.newOwnerId != null && !skipAwardVictory) {
                soundEffects.playVictory(soundEnabled)
            }
        is GameEvent.RoadBuilt -> soundEffects.playBuildRoad(soundEnabled)
        is GameEvent.SettlementBuilt -> soundEffects.playBuildSettlement(soundEnabled)
        is GameEvent.CityBuilt -> soundEffects.playBuildCity(soundEnabled)
        is GameEvent.MaritimeTradeExecuted,
        is GameEvent.DomesticTradeCompleted,
        is GameEvent.RobberDealAccepted,
            -> soundEffects.playTrade(soundEnabled)
        is GameEvent.DevCardBought,
        is GameEvent.DevCardPlayed,
            -> soundEffects.playCard(soundEnabled)
        is GameEvent.RobberDealProposed,
        is GameEvent.ResourceStolen,
        is GameEvent.PlayerDiscarded,
            -> soundEffects.playRobber(soundEnabled)
        else -> Unit
    }
}

/**
 * Returns the acting player. For deal accepted or declined that is the target, and for a steal it
 * is the thief. Events without a single actor, such as resource production, give null.
 */
private fun eventActorId(e: GameEvent): String? =
    when (e) {
        is GameEvent.DiceRolled -> e.playerId
        is GameEvent.SettlementBuilt -> e.playerId
        is GameEvent.CityBuilt -> e.playerId
        is GameEvent.RoadBuilt -> e.playerId
        is GameEvent.DevCardBought -> e.playerId
        is GameEvent.DevCardPlayed -> e.playerId
        is GameEvent.PlayerDiscarded -> e.playerId
        is GameEvent.RobberMoved -> e.playerId
        is GameEvent.RobberDealProposed -> e.fromPlayerId
        is GameEvent.RobberDealAccepted -> e.targetPlayerId
        is GameEvent.RobberDealDeclined -> e.targetPlayerId
        is GameEvent.ResourceStolen -> e.thiefId
        is GameEvent.MaritimeTradeExecuted -> e.playerId
        is GameEvent.DomesticTradeCompleted -> e.fromPlayerId
        is GameEvent.MonopolyClaimed -> e.playerId
        is GameEvent.YearOfPlentyClaimed -> e.playerId
        else -> null
    }

/**
 * Per-hex yield toasts for [rollSum], aligned with summed [payouts] and [BoardTopology] geometry.
 */
private fun buildHexPayoutPopups(
    view: PlayerGameView,
    rollSum: Int,
    payouts: Map<String, Map<ResourceType, Int>>,
    startId: Long,
): List<HexPayoutPopup> {
    if (payouts.isEmpty()) return emptyList()
    val paidByResource = mutableMapOf<ResourceType, Int>()
    for (byRes in payouts.values) {
        // Counts that are zero or negative are dropped, so a resource appears in paidByResource
        // only if some player got a positive amount.
        byRes.forEach { (r, n) -> if (n > 0) paidByResource[r] = (paidByResource[r] ?: 0) + n }
    }
    // If every count was non-positive, no popup can be built.
    if (paidByResource.isEmpty()) return emptyList()
    var nextId = startId
    val popups = mutableListOf<HexPayoutPopup>()
    for (tile in view.tiles.values) {
        // Only tiles carrying the rolled number and not under the robber can have produced
        // anything.
        if (tile.numberToken != rollSum || tile.coord == view.robberHex) continue
        val res = tile.terrain.producedResource ?: continue
        if ((paidByResource[res] ?: 0) <= 0) continue
        val total =
            BoardTopology.STANDARD.hexToVertices[tile.coord].orEmpty().sumOf { vertexId ->
                val b = view.buildings[vertexId] ?: return@sumOf 0.toInt()
                // A building counts only if its owner was actually paid this resource, so
                // buildings whose owners got none add nothing to the total.
                if ((payouts[b.ownerId]?.get(res) ?: 0) <= 0) return@sumOf 0
                // A city counts 2 and a settlement 1, so one city plus one settlement on the hex
                // give amount 3.
                if (b.type == BuildingType.CITY) 2 else 1
            }
        if (total > 0) {
            popups.add(
                HexPayoutPopup(
                    id = nextId++,
                    hex = tile.coord,
                    resource = res,
                    amount = total,
                ),
            )
        }
    }
    return popups
}

/*
 * Turns a player's game view and the selected build tool into a one-line localized status label
 * and shows it in a gold-bordered pill. The label is chosen first and then becomes the
 * AnimatedContent target, so any change in its text, including a new name or count, replays the
 * slide-and-fade transition.
 */
// The phase pill: a bordered surface that shows the current turn phase as an animated label.
@Composable
private fun PhasePill(
    view: PlayerGameView,
    activeTool: ActiveBuildTool,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The active player is found by matching ids. If none matches, the name becomes an empty
    // string, so name-based labels still format rather than fail.
    val active = view.players.firstOrNull { it.id == view.activePlayerId }
    val activeName = active?.displayName ?: ""
    // User-visible phase label, resolved through the active locale.
    val label = when {
        // The branches are tested in order, so a selected build tool overrides every phase label,
        // including setup and game over.
        activeTool != ActiveBuildTool.NONE -> stringResource(R.string.select_on_board)
        // Both setup rounds share one label, so the round number is never shown.
        view.phase == TurnPhase.SETUP_ROUND_1_SETTLEMENT ||
            view.phase == TurnPhase.SETUP_ROUND_2_SETTLEMENT ->
            stringResource(R.string.phase_setup_settlement)

        view.phase == TurnPhase.SETUP_ROUND_1_ROAD ||
            view.phase == TurnPhase.SETUP_ROUND_2_ROAD ->
            stringResource(R.string.phase_setup_road)

        view.phase == TurnPhase.PRE_ROLL -> stringResource(R.string.phase_pre_roll, activeName)
        // The count is the number of players still owing a discard, formatted through
        // GameTextFormatter.num with the current context. For example, two pending ids give a
        // formatted 2.
        view.phase == TurnPhase.ROBBER_DISCARD -> stringResource(
            R.string.phase_discard,
            GameTextFormatter.num(context, view.pendingDiscardPlayerIds.size),
        )

        view.phase == TurnPhase.ROBBER_MOVE -> stringResource(R.string.phase_robber_move)
        view.phase == TurnPhase.ROBBER_STEAL -> stringResource(R.string.phase_robber_steal)
        // The placeholder shows how many road placements are left, taken from
        // roadBuildingRemaining.
        view.phase == TurnPhase.ROAD_BUILDING_PLACEMENT -> stringResource(
            R.string.phase_road_building,
            GameTextFormatter.num(context, view.roadBuildingRemaining),
        )

        view.phase == TurnPhase.YEAR_OF_PLENTY_SELECT -> stringResource(R.string.phase_yop)
        view.phase == TurnPhase.MONOPOLY_SELECT -> stringResource(R.string.phase_monopoly)
        // This branch uses the active player's name. Any phase not matched above falls through to
        // the main-turn label.
        view.phase == TurnPhase.GAME_OVER -> stringResource(R.string.phase_game_over, activeName)
        else -> stringResource(R.string.phase_main_turn, activeName)
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.88f),
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, CatanColors.brassGold),
    ) {
        AnimatedContent(
            targetState = label,
            transitionSpec = {
                fadeIn(animationSpec = tween(200)) +
                    slideInVertically(initialOffsetY = { -it / 4 }) togetherWith
                    fadeOut(animationSpec = tween(150)) +
                    slideOutVertically(targetOffsetY = { it / 4 })
            },
            label = "phasePillLabel",
        ) { animatedLabel ->
            Text(
                animatedLabel,
                modifier = Modifier.padding(
                    horizontal = CatanSpace.itemGap,
                    vertical = CatanSpace.small,
                ),
                style = CatanType.Caption,
            )
        }
    }
}

/**
 * A dice roll with its payouts and the view snapshot to show once the roll is revealed.
 */
private data class PendingDiceReveal(
    val diceEventId: Long,
    val rollSum: Int,
    val payouts: Map<String, Map<ResourceType, Int>>,
    val snapshotView: PlayerGameView,
)

suspend fun robberMoveEffect(
    event: GameEvent.RobberMoved,
    nextBoardAnimIdState: MutableLongState,
    scope: CoroutineScope,
    effectsState: MutableState<BoardAnimationEffects>,
    boardShakeOffsetX: Animatable<Float, AnimationVector1D>,
) {
    delay(660)
    // Read the id, then advance the shared counter, so each burst gets its own id and can be
    // cleared by itself.
    val id = nextBoardAnimIdState.longValue
    nextBoardAnimIdState.longValue++
    enqueueParticleBurst(
        scope,
        effectsState,
        ParticleBurstAnim(
            id,
            event.hex,
            color = CatanColors.crimsonAlert,
            count = 10,
            isSpark = false,
        ),
    )
    triggerBoardShake(scope, boardShakeOffsetX)
}

// Spacing and text styles of the game screen's small labels.
private object CatanSpace {
    val itemGap = 14.dp
    val small = 6.dp
}

private object CatanType {
    val Caption = TextStyle(
        color = CatanColors.parchmentCream,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// The victory-point label at the right end of a player chip.
@Composable
private fun MetricLabel(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

// Seconds left for the current action, red in the last ten seconds.
@Composable
private fun ActionTimerBadge(seconds: Int) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = if (seconds <= 10) CatanColors.crimsonAlert else CatanColors.walnutMid,
        border = BorderStroke(1.dp, CatanColors.brassGold),
    ) {
        Text(
            text = stringResource(R.string.timer_seconds, GameTextFormatter.num(LocalContext.current, seconds)),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            color = CatanColors.parchmentCream,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

// Clickable content of the round music toggle: the note icon, centred.
@Composable
private fun MusicToggleContent(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        OpponentStripMusicIcon(enabled)
    }
}

/*
 * The sheets and dialogs the game state offers: development cards, trade, the 7 (discard, robber
 * deal, steal), the Year of Plenty and Monopoly picks, the event log, the emoji picker and the
 * pass-and-play curtain. Each one only reads the view and sends actions through the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GameSheetsAndDialogs(
    view: PlayerGameView,
    uiState: GameUiState,
    viewModel: GameViewModel,
    robberDealTargetHex: MutableState<HexCoord?>,
) {
    val context = LocalContext.current
    fun nameOf(id: String) = view.players.firstOrNull { it.id == id }?.displayName.orEmpty()
    val myTurn = view.isViewerTurn

    if (uiState.showDevCardSheet) {
        ModalBottomSheet(
            onDismissRequest = { viewModel.setDevCardSheetVisible(false) },
            containerColor = CatanColors.parchmentCream,
        ) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
                DevCardType.entries.forEach { type ->
                    val playable = view.viewerDevCards.count { it == type }
                    val bought = view.viewerNewlyBoughtDevCards.count { it == type }
                    // A knight may also be played before the roll; the other cards in the main turn.
                    val phaseAllows = view.phase == TurnPhase.MAIN_TURN ||
                        (type == DevCardType.KNIGHT && view.phase == TurnPhase.PRE_ROLL)
                    if (playable + bought > 0) {
                        DevCardRowContent(
                            type, viewModel::submitAction, { viewModel.setDevCardSheetVisible(false) },
                            myTurn && phaseAllows && playable > 0, context, playable, bought,
                        )()
                    }
                }
            }
        }
    }

    if (uiState.showTradeSheet) {
        val tabIndex = remember { mutableIntStateOf(if (view.activeTradeOffer != null) 1 else 0) }
        ModalBottomSheet(
            onDismissRequest = { viewModel.setTradeSheetVisible(false) },
            containerColor = CatanColors.parchmentCream,
        ) {
            TabRow(
                selectedTabIndex = tabIndex.intValue,
                containerColor = CatanColors.parchmentCream,
                tabs = tradeTabsContent(
                    tabIndex,
                    { Text(stringResource(R.string.trade_bank), Modifier.padding(12.dp)) },
                    { Text(stringResource(R.string.trade_players), Modifier.padding(12.dp)) },
                ),
            )
            Column(
                modifier = Modifier.padding(16.dp).padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (tabIndex.intValue == 0) BankTradeTab(view, viewModel) else PlayerTradeTab(view, viewModel)
            }
        }
    }

    if (uiState.showLogSheet) {
        ModalBottomSheet(
            onDismissRequest = { viewModel.setLogSheetVisible(false) },
            containerColor = CatanColors.parchmentCream,
        ) {
            Text(
                stringResource(R.string.game_log),
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // The log is newest first.
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                uiState.eventLog.mapNotNull { GameTextFormatter.formatEvent(context, it, view.players) }.forEach { line ->
                    Text(line, modifier = Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }

    // The 7: a player holding more than seven cards discards half of them, rounded down.
    if (view.phase == TurnPhase.ROBBER_DISCARD && view.viewerPlayerId in view.pendingDiscardPlayerIds) {
        val required = view.viewerResources.values.sum() / 2
        val picked = remember { mutableStateMapOf<ResourceType, Int>() }
        GameDialog(stringResource(R.string.discard_title, GameTextFormatter.num(context, required)), onDismiss = {}) {
            ResourcePickRow({ picked[it] ?: 0 }) { res ->
                picked[res] = ((picked[res] ?: 0) + 1) % ((view.viewerResources[res] ?: 0) + 1)
            }
            TactileGameButton(
                text = stringResource(R.string.discard),
                onClick = { viewModel.submitAction(GameAction.DiscardResources(picked.toMap())) },
                containerColor = CatanColors.crimsonAlert,
                enabled = picked.values.sum() == required,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // After "Demand tribute": a target on the chosen hex and the resource asked of them.
    val dealHex = readRobberDealTargetHex(robberDealTargetHex)
    if (dealHex != null && myTurn && view.phase == TurnPhase.ROBBER_MOVE) {
        val target = remember { mutableStateOf<String?>(null) }
        val resource = remember { mutableStateOf<ResourceType?>(null) }
        GameDialog(stringResource(R.string.demand_tribute), onDismiss = { writeRobberDealTargetHex(robberDealTargetHex, null) }) {
            GameViewModel.eligibleRobberDealTargets(view, dealHex).forEach { player ->
                PlayerChoice(context, player, selected = target.value == player.id) { target.value = player.id }
            }
            ResourcePickRow({ if (it == resource.value) 1 else 0 }) { resource.value = it }
            AnswerButtons(
                stringResource(R.string.cancel), { writeRobberDealTargetHex(robberDealTargetHex, null) },
                stringResource(R.string.confirm), target.value != null && resource.value != null,
            ) { proposeRobberDeal(viewModel, dealHex, robberDealTargetHex, target.value!!, resource.value!!) }
        }
    }

    val incomingDeal = view.activeRobberDeal?.takeIf { it.targetPlayerId == view.viewerPlayerId }
    if (incomingDeal != null) {
        GameDialog(stringResource(R.string.demand_tribute), onDismiss = {}) {
            Text(stringResource(
                R.string.robber_deal_offer,
                nameOf(incomingDeal.fromPlayerId),
                GameTextFormatter.resourceName(context, incomingDeal.requestedResource),
            ))
            AnswerButtons(
                stringResource(R.string.decline), { respondToRobberDeal(viewModel, incomingDeal, false) },
                stringResource(R.string.accept), true,
            ) { respondToRobberDeal(viewModel, incomingDeal, true) }
        }
    }

    if (view.phase == TurnPhase.ROBBER_STEAL && myTurn) {
        GameDialog(stringResource(R.string.phase_robber_steal), onDismiss = {}) {
            GameViewModel.eligibleStealVictims(view).forEach { player ->
                PlayerChoice(context, player, selected = false) {
                    viewModel.submitAction(GameAction.StealResource(player.id))
                }
            }
        }
    }

    if (view.phase == TurnPhase.YEAR_OF_PLENTY_SELECT && myTurn) {
        val picks = remember { mutableStateListOf<ResourceType>() }
        GameDialog(stringResource(R.string.phase_yop), onDismiss = {}) {
            // A third pick starts over.
            ResourcePickRow({ res -> picks.count { it == res } }) { res ->
                if (picks.size == 2) picks.clear()
                picks.add(res)
            }
            TactileGameButton(
                text = stringResource(R.string.confirm),
                onClick = { viewModel.submitAction(GameAction.PickYearOfPlentyResources(picks[0], picks[1])) },
                containerColor = CatanColors.emeraldConfirm,
                enabled = picks.size == 2,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    if (view.phase == TurnPhase.MONOPOLY_SELECT && myTurn) {
        val pick = remember { mutableStateOf<ResourceType?>(null) }
        GameDialog(stringResource(R.string.phase_monopoly), onDismiss = {}) {
            ResourcePickRow({ if (it == pick.value) 1 else 0 }) { pick.value = it }
            TactileGameButton(
                text = stringResource(R.string.confirm),
                onClick = { viewModel.submitAction(GameAction.PickMonopolyResource(pick.value!!)) },
                containerColor = CatanColors.emeraldConfirm,
                enabled = pick.value != null,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // An offer another player made, still waiting for the viewer's answer.
    val incomingOffer = view.activeTradeOffer?.takeIf {
        it.fromPlayerId != view.viewerPlayerId && it.responses[view.viewerPlayerId] == TradeOfferResponse.PENDING
    }
    if (incomingOffer != null) {
        GameDialog(stringResource(R.string.trade), onDismiss = {}) {
            Text(stringResource(
                R.string.trade_offer_incoming,
                nameOf(incomingOffer.fromPlayerId),
                resourceList(context, incomingOffer.offering),
                resourceList(context, incomingOffer.requesting),
            ))
            AnswerButtons(
                stringResource(R.string.decline), { respondToTrade(viewModel, incomingOffer, false) },
                stringResource(R.string.accept), true,
            ) { respondToTrade(viewModel, incomingOffer, true) }
        }
    }
}

// Bank or harbour trade: one resource given at the viewer's best rate for one from the bank.
@Composable
private fun BankTradeTab(view: PlayerGameView, viewModel: GameViewModel) {
    val context = LocalContext.current
    val give = remember { mutableStateOf<ResourceType?>(null) }
    val receive = remember { mutableStateOf<ResourceType?>(null) }
    val rate = give.value?.let { GameViewModel.bestMaritimeRate(view, it) }
    Text(stringResource(R.string.trade_give), style = MaterialTheme.typography.labelLarge)
    ResourcePickRow({ view.viewerResources[it] ?: 0 }, { it == give.value }) { give.value = it }
    Text(stringResource(R.string.trade_get), style = MaterialTheme.typography.labelLarge)
    ResourcePickRow({ view.bankResources[it] ?: 0 }, { it == receive.value }) { receive.value = it }
    TactileGameButton(
        text = stringResource(R.string.trade) + rate?.let { " " + stringResource(R.string.trade_rate, GameTextFormatter.num(context, it)) }.orEmpty(),
        onClick = { viewModel.submitAction(GameAction.MaritimeTrade(give.value!!, rate!!, receive.value!!)) },
        containerColor = CatanColors.goldAccent,
        enabled = rate != null && receive.value != null && receive.value != give.value &&
            (view.viewerResources[give.value] ?: 0) >= rate,
        modifier = Modifier.fillMaxWidth(),
    )
}

// An offer to the other players; while it is open the offerer sees the answers and closes it with
// one player who accepted, or cancels it.
@Composable
private fun PlayerTradeTab(view: PlayerGameView, viewModel: GameViewModel) {
    val context = LocalContext.current
    val offer = view.activeTradeOffer
    if (offer != null && offer.fromPlayerId == view.viewerPlayerId) {
        Text(stringResource(R.string.trade_your_offer, resourceList(context, offer.offering), resourceList(context, offer.requesting)))
        view.players.filter { it.id in offer.responses }.forEach { player ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(player.displayName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                when (offer.responses[player.id]) {
                    TradeOfferResponse.ACCEPTED -> TactileGameButton(
                        text = stringResource(R.string.trade_with, player.displayName),
                        onClick = { viewModel.submitAction(GameAction.FinalizeDomesticTrade(offer.id, player.id)) },
                        containerColor = CatanColors.emeraldConfirm,
                    )
                    TradeOfferResponse.DECLINED -> Text(stringResource(R.string.trade_declined))
                    else -> Text(stringResource(R.string.trade_waiting))
                }
            }
        }
        TactileGameButton(
            text = stringResource(R.string.cancel),
            onClick = { viewModel.submitAction(GameAction.CancelDomesticTrade(offer.id)) },
            containerColor = CatanColors.walnutLight,
            contentColor = CatanColors.parchmentCream,
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        // Each tap adds one card, and wraps to none past what the viewer holds (or past three asked).
        val give = remember { mutableStateMapOf<ResourceType, Int>() }
        val get = remember { mutableStateMapOf<ResourceType, Int>() }
        Text(stringResource(R.string.trade_give), style = MaterialTheme.typography.labelLarge)
        ResourcePickRow({ give[it] ?: 0 }) { give[it] = ((give[it] ?: 0) + 1) % ((view.viewerResources[it] ?: 0) + 1) }
        Text(stringResource(R.string.trade_get), style = MaterialTheme.typography.labelLarge)
        ResourcePickRow({ get[it] ?: 0 }) { get[it] = ((get[it] ?: 0) + 1) % 4 }
        TactileGameButton(
            text = stringResource(R.string.trade_offer),
            onClick = {
                viewModel.submitAction(GameAction.ProposeDomesticTrade(give.toMap(), get.toMap()))
                give.clear()
                get.clear()
            },
            containerColor = CatanColors.goldAccent,
            enabled = offer == null && give.values.sum() > 0 && get.values.sum() > 0,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// A dialog in the player stats dialog's style: a parchment card with a title.
@Composable
private fun GameDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = CatanColors.parchmentCream) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, color = CatanColors.inkDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                content()
            }
        }
    }
}

// One card chip per resource, showing count(resource); a tap picks it.
@Composable
private fun ResourcePickRow(
    count: (ResourceType) -> Int,
    selected: (ResourceType) -> Boolean = { count(it) > 0 },
    onPick: (ResourceType) -> Unit,
) {
    val context = LocalContext.current
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        ResourceType.entries.forEach { res ->
            ResourceCardChip(
                resource = res,
                count = count(res),
                label = GameTextFormatter.resourceName(context, res),
                modifier = Modifier.weight(1f),
                selected = selected(res),
                onClick = { onPick(res) },
            )
        }
    }
}

// A player to choose: colour, name and card count, ringed when chosen.
@Composable
private fun PlayerChoice(context: Context, player: PublicPlayerInfo, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = CatanColors.parchmentLight,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) CatanColors.goldAccent else CatanColors.parchmentBorder),
        content = playerChoiceContent(context, player),
    )
}

@Composable
private fun AnswerButtons(noText: String, onNo: () -> Unit, yesText: String, yesEnabled: Boolean, onYes: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TactileGameButton(
            text = noText,
            onClick = onNo,
            containerColor = CatanColors.walnutLight,
            contentColor = CatanColors.parchmentCream,
            modifier = Modifier.weight(1f),
        )
        TactileGameButton(
            text = yesText,
            onClick = onYes,
            containerColor = CatanColors.emeraldConfirm,
            enabled = yesEnabled,
            modifier = Modifier.weight(1f),
        )
    }
}

// "2 Lumber, 1 Brick"
private fun resourceList(context: Context, resources: Map<ResourceType, Int>): String =
    resources.filterValues { it > 0 }.entries.joinToString(", ") { (res, n) ->
        GameTextFormatter.num(context, n) + " " + GameTextFormatter.resourceName(context, res)
    }

// The emoji choices, opened from the strip's emoji button.
@Composable
private fun EmojiPicker(onPick: (EmojiReaction) -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.94f),
        border = BorderStroke(1.dp, CatanColors.brassGold),
    ) {
        Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)) {
            EmojiReaction.entries.forEach { emoji ->
                Text(
                    text = emoji.unicode,
                    modifier = Modifier.clickable { onPick(emoji) }.padding(6.dp),
                    fontSize = 22.sp,
                )
            }
        }
    }
}

// The pass-and-play curtain over the whole screen.
@Composable
private fun PassAndPlayCurtain(playerName: String, onReady: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(CatanColors.walnutDark).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.pass_device, playerName),
            color = CatanColors.parchmentCream,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        TactileGameButton(
            text = stringResource(R.string.pass_device_ready, playerName),
            onClick = onReady,
            containerColor = CatanColors.goldAccent,
        )
    }
}
