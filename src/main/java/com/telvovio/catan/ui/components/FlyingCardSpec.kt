/*
 * Parameters for one card-flight animation: what is drawn, start and end offsets, timing and
 * optional effects.
 */
package com.telvovio.catan.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * By default a card flies for 620 ms with no delay, no trail colour and no spark.
 */
data class FlyingCardSpec(
    val id: Long,
    val visual: FlyingCardVisual,
    val start: Offset,
    val end: Offset,
    val arcHeightPx: Float = 110f,
    val delayMs: Long = 0L,
    val durationMs: Long = 620L,
    val trailColor: Color? = null,
    val showCrossSpark: Boolean = false,
)
