package com.telvovio.catan.game

import androidx.compose.runtime.MutableState
import com.telvovio.catan.board.BoardAnimationEffects
import kotlinx.coroutines.delay

suspend fun clearRobberMoveEffect(
    animId: Long,
    effectsState: MutableState<BoardAnimationEffects>,
) {
    delay(920)
    // Only clear if no newer robber move has replaced this one in the meantime.
    if (effectsState.value.robberMove?.id == animId) {
        // copy keeps every other running effect; only the robber move slot is reset.
        effectsState.value = effectsState.value.copy(robberMove = null)
    }
}
