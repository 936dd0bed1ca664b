/*
 * Offset, rotation in degrees and scale for one frame; defaults change nothing.
 */
package com.telvovio.catan.ui.components

private data class EmojiMotionFrame(
    val dx: Float = 0f,
    val dy: Float = 0f,
    val rotationDeg: Float = 0f,
    val scale: Float = 1f,
)
