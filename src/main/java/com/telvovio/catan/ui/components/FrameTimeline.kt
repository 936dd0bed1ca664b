package com.telvovio.catan.ui.components

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.withFrameNanos

/**
 * Reports eased progress from 0f to 1f over `durationMillis`, advancing once per
 * frame via `withFrameNanos`. The first frame seen marks the start time.
 * A non-positive duration reports 1f immediately.
 */
suspend fun animateFrameProgress(durationMillis: Int, easing: Easing = FastOutSlowInEasing, onUpdate: (Float) -> Unit) {
    if (durationMillis <= 0) {
        onUpdate(1f)
        return
    }
    onUpdate(0f)
    // -1 means no frame seen yet; the first frame's time becomes the start, so progress begins at
    // 0.
    var startNanos = -1L
    val durationMsF = durationMillis.toFloat()
    while (true) {
        val finished = withFrameNanos { currentNanos ->
            if (startNanos < 0L) startNanos = currentNanos
            // For example, 310 ms into a 620 ms run gives raw 0.5.
            val elapsedMs = (currentNanos - startNanos) / 1_000_000f
            // Kept within 0..1 so early or late frames never overshoot the range.
            val raw = (elapsedMs / durationMsF).coerceIn(0f, 1f)
            onUpdate(easing.transform(raw))
            // The loop ends on the frame where raw reaches 1, so the last update is
            // easing.transform(1f).
            raw >= 1f
        }
        if (finished) break
    }
}
