/*
 * Holds a board origin and hex size, defaulting to a zero offset and zero size.
 */
package com.telvovio.catan.board

import androidx.compose.ui.geometry.Offset

data class BoardTransform(
    val origin: Offset = Offset.Zero,
    val hexSize: Float = 0f,
)
