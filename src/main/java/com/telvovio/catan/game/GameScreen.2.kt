/*
 * Turns a pending dice reveal into board animations, alongside small helpers that read and write
 * Compose state and send robber-deal and trade actions to the view model. releaseDiceReveal takes
 * fresh ids from several MutableLongState counters and adds effects to the shared
 * BoardAnimationEffects state. It then launches coroutines on the given scope that remove those
 * effects after a fixed delay. Card flights start at hex centres taken from the current
 * BoardTransform and end at chip anchors shifted into the overlay's frame.
 */
package com.telvovio.catan.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telvovio.catan.audio.SoundEffects
import com.telvovio.catan.board.BoardAnimationEffects
import com.telvovio.catan.board.BoardMath
import com.telvovio.catan.board.BoardTransform
import com.telvovio.catan.board.HexPayoutPopup
import com.telvovio.catan.board.HexRippleAnim
import com.telvovio.catan.board.NumberChitPopAnim
import com.telvovio.catan.board.ParticleBurstAnim
import com.telvovio.catan.model.DomesticTradeOffer
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.RobberDealOffer
import com.telvovio.catan.ui.components.FlyingCardSpec
import com.telvovio.catan.ui.components.FlyingCardVisual
import com.telvovio.catan.ui.theme.CatanColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    writeBoardEffects(boardEffects, effects.copy(numberChitPop = NumberChitPopAnim(chitId, reveal.rollSum)))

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
                    current.copy(hexRipples = readBoardEffects(boardEffects).hexRipples.filter { it.id !in rippleIds })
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
                            startPosition = hexCenterScreen,
                            endPosition = viewerTarget - readOverlayRootOffset(overlayRootOffset),
                            sizePx = 90f,
                            delayMs = idx * 90L,
                            flightDurationMs = 920L,
                            colorTint = CatanColors.resourceColor(popup.resource),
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
                            startPosition = hexCenterScreen,
                            endPosition = oppTarget - readOverlayRootOffset(overlayRootOffset),
                            sizePx = 80f,
                            delayMs = idx * 80L + 40L,
                            flightDurationMs = 840L,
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
            current.copy(particleBursts = readBoardEffects(boardEffects).particleBursts.filterNot { it.id == burst.id })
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
