/*
 * Flickers two dice through made-up faces, one step per interval, then shows the rolled values and
 * marks the roll as settled.
 */
package com.telvovio.catan.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun runFaceJob(
    faceIntervals: List<Long>,
    event: DiceTossEvent,
    displayDie1: MutableIntState,
    displayDie2: MutableIntState,
    settled: MutableState<Boolean>
) {
    // Cycle through shuffled faces before showing the rolled values.
    faceIntervals.forEachIndexed { index, interval ->
        displayDie1.intValue = ((event.die1 + index * 2) % 6) + 1
        // Each index offsets the faces, and mod 6 plus 1 keeps them within 1 to 6. For example,
        // with die2 at 4, index 0 shows 6 and index 1 shows 3.
        displayDie2.intValue = ((event.die2 + index * 3 + 1) % 6) + 1
        delay(interval)
    }
    // An empty list skips the flicker and shows the rolled values at once.
    displayDie1.intValue = event.die1
    displayDie2.intValue = event.die2
    // Set only after both real values are showing.
    settled.value = true
}
