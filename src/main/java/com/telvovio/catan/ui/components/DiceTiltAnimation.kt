/*
 * Snaps a tilt to 18 times dir, then suspends while a spring eases it to a resting lean of 4 times
 * dir.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateDiceTilt(tilt: Animatable<Float, AnimationVector1D>, dir: Float) {
    tilt.snapTo(dir * 18f)
    tilt.animateTo(dir * 4f, spring(dampingRatio = 0.75f))
}
