/*
 * Copies each eased progress value from animateFrameProgress into tossProgress during a 780
 * millisecond FastOutSlowInEasing run.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.MutableFloatState

internal suspend fun animateToss(tossProgress: MutableFloatState) {
    animateFrameProgress(durationMillis = 780, easing = FastOutSlowInEasing) { progress ->
        tossProgress.floatValue = progress
    }
}
