/*
 * Turns pinch and drag gestures into the shared zoom and pan states, clamping zoom to 0.82–2.5 and
 * each pan axis to a bound that scales with canvas size and zoom.
 */
package com.telvovio.catan.board

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Job

/** Pinch-zooms and pans the board, cancelling any running recenter animation. */
internal suspend fun PointerInputScope.detectPanZoomGestures(
    recenterJob: MutableState<Job?>,
    zoom: MutableFloatState,
    canvasSize: MutableState<Size>,
    pan: MutableState<Offset>,
) {
    detectTransformGestures { _, panChange, zoomChange, _ ->
        recenterJob.value?.cancel()
        val nextZoom = (zoom.floatValue * zoomChange).coerceIn(0.82f, 2.5f)
        zoom.floatValue = nextZoom
        // Bound uses the new zoom: on a 1000x800 canvas at zoom 2, each axis stays within ±768.
        val maxOff =
            minOf(canvasSize.value.width, canvasSize.value.height) * 0.48f * nextZoom
        val nx = (pan.value.x + panChange.x).coerceIn(-maxOff, maxOff)
        val ny = (pan.value.y + panChange.y).coerceIn(-maxOff, maxOff)
        pan.value = Offset(nx, ny)
    }
}
