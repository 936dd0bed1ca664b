/*
 * Fades the badge by copying each eased progress value from animateFrameProgress into badgeAlpha
 * during a 200 millisecond run.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.MutableFloatState

internal suspend fun animateBadgeAlpha(badgeAlpha: MutableFloatState) {
    animateFrameProgress(durationMillis = 200, easing = FastOutSlowInEasing) { progress ->
        badgeAlpha.floatValue = progress
    }
}
