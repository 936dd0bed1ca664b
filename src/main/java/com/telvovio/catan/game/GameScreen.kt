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
