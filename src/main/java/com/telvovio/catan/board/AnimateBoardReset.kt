/*
 * Springs the board's zoom back to 1 and its pan back to zero, driving both from one shared 0-to-1
 * progress so they finish together without bounce.
 */
package com.telvovio.catan.board

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun animateBoardReset(
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
) {
    val startZoom = zoom.floatValue
    val startPan = pan.value
    val spec: AnimationSpec<Float> = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)
    animate(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = spec,
    ) { t, _ ->
        zoom.floatValue = startZoom + (1f - startZoom) * t
        pan.value = Offset(startPan.x * (1f - t), startPan.y * (1f - t))
    }
    // Sets exact resting values after animate returns; a cancelled coroutine exits inside animate
    // and skips these.
    zoom.floatValue = 1f
    pan.value = Offset.Zero
}
