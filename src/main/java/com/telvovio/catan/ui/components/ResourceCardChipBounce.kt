/*
 * Pops a resource chip by jumping its scale up, then springing back to 1 with visible overshoot.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun resourceCardChipBounce(bounceScale: Animatable<Float, AnimationVector1D>) {
  // Snapping restarts the bounce from 1.14 even mid-animation.
  bounceScale.snapTo(1.14f)
  bounceScale.animateTo(
      1f,
      spring(
          dampingRatio = Spring.DampingRatioMediumBouncy,
          stiffness = Spring.StiffnessMedium))
}
