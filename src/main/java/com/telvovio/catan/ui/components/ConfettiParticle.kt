package com.telvovio.catan.ui.components

/** One confetti piece with a horizontal sway. */
private data class ConfettiParticle(
    val xFrac: Float,
    val startOffset: Float,
    val speed: Float,
    val swayAmp: Float,
    val swayFreq: Float,
    val widthDp: Float,
    val heightDp: Float,
    val spinDeg: Float,
    val colorIndex: Int,
)
