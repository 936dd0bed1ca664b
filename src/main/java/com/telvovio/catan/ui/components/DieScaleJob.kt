/*
 * Pops a die's scale up, holds it there while the toss and face jobs run, then shrinks it back
 * with a small bounce.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.Job
import kotlin.math.PI
import kotlin.math.sin

internal suspend fun runDieScaleJob(
    tossJob: Job,
    faceJob: Job,
    dieScale: MutableFloatState
) {
    // Maps progress onto the scale linearly, so progress 0 gives 0.82 and progress 1 gives 0.82 +
    // 0.36 = 1.18.
    animateFrameProgress(durationMillis = 260, easing = FastOutSlowInEasing) { progress ->
        dieScale.floatValue = 0.82f + 0.36f * progress
    }
    // Joining both jobs keeps the die enlarged until the later of the toss and the face cycling
    // ends.
    tossJob.join()
    faceJob.join()
    // Shrink back from 1.18 to 1 with a slight bounce in the middle.
    animateFrameProgress(durationMillis = 260, easing = LinearEasing) { progress ->
        dieScale.floatValue = 1.18f - 0.18f * progress + sin(progress * PI).toFloat() * 0.08f
    }
}
