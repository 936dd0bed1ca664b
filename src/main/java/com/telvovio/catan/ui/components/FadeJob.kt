/*
 * Writes each eased progress value from animateFrameProgress into the shared overlay alpha state,
 * which suspends the caller until it finishes.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.MutableFloatState

internal suspend fun runFadeJob(overlayAlpha: MutableFloatState) {
    animateFrameProgress(240, FastOutSlowInEasing) { progress ->
        overlayAlpha.floatValue = progress
    }
}
