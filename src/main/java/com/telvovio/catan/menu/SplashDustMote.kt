package com.telvovio.catan.menu

/**
 * Position and speed are fractions, sizes are dp, and phase is radians.
 */
private data class SplashDustMote(
    val xFraction: Float,
    val yStartFraction: Float,
    val speedFractionPerSec: Float,
    val radiusDp: Float,
    val swayAmplitudeDp: Float,
    val phaseRad: Float,
    val baseAlpha: Float,
)
