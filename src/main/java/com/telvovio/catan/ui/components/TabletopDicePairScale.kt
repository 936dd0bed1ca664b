/*
 * Gives the dice pair a pop by jumping its scale to 1.18, then springing back to 1.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun tabletopDicePairScale(scale: Animatable<Float, AnimationVector1D>) {
  // This starts higher than the chip bounce's 1.14.
  scale.snapTo(1.18f)
  scale.animateTo(1f,
      spring(dampingRatio = Spring.DampingRatioMediumBouncy,
          stiffness = Spring.StiffnessMedium))
}
