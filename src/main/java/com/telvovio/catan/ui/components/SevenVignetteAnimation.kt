/*
 * Pulses a vignette's alpha up to 0.42, holds it for 380 milliseconds, then fades it back out.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.delay

internal suspend fun animateSevenVignette(sevenVignetteAlpha: MutableFloatState) {
    animateFrameProgress(durationMillis = 240, easing = FastOutSlowInEasing) { progress ->
        sevenVignetteAlpha.floatValue = 0.42f * progress
    }
    delay(380)
    // Using 1f - progress runs the same eased curve in reverse, so progress 1 gives alpha 0.
    animateFrameProgress(durationMillis = 360, easing = FastOutSlowInEasing) { progress ->
        sevenVignetteAlpha.floatValue = 0.42f * (1f - progress)
    }
}
