package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.runtime.MutableFloatState
import kotlin.math.PI
import kotlin.math.sin

internal suspend fun runScaleJob(scale: MutableFloatState) {
    // Progress stays linear so the sine bump is symmetric. Scale starts at 0.68, peaks near 1.04 at
    // about three quarters and ends at 1.0 since sin(PI) is about zero.
    animateFrameProgress(360, LinearEasing) { progress ->
        // Eased growth from 0.68 to 1.0 with a small sine overshoot in the middle.
        scale.floatValue =
            0.68f +
                FastOutSlowInEasing.transform(progress) * 0.32f +
                sin(progress * PI).toFloat() * 0.08f
    }
}
