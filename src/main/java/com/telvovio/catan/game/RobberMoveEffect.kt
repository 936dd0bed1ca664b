package com.telvovio.catan.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.telvovio.catan.board.BoardAnimationEffects
import com.telvovio.catan.board.ParticleBurstAnim
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.ui.theme.CatanColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The event must be a GameEvent.RobberMoved. Any other event makes the cast below throw, and only
 * after the delay has run.
 */
suspend fun robberMoveEffect(
    event: GameEvent,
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
    val rm = event as GameEvent.RobberMoved
    enqueueParticleBurst(
        scope,
        effectsState,
        ParticleBurstAnim(
            id,
            rm.hex,
            color = CatanColors.crimsonAlert,
            particleCount = 10,
            emphasized = false,
        ),
    )
    triggerBoardShake(scope, boardShakeOffsetX)
}
