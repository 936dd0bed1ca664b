package com.telvovio.catan.game

import androidx.compose.runtime.MutableState
import com.telvovio.catan.board.BoardAnimationEffects
import kotlinx.coroutines.delay

/** Removes the building pop with [animId] once its animation has had time to play. */
suspend fun clearBuildingPopEffect(
    effectsState: MutableState<BoardAnimationEffects>,
    animId: Long,
    delayMs: Long,
) {
    // Filtering by id removes only this pop, so pops added later stay in the list; an unknown id
    // leaves it unchanged.
    delay(delayMs)
    effectsState.value = effectsState.value.copy(
        buildingPops = effectsState.value.buildingPops.filterNot { it.id == animId },
    )
}
