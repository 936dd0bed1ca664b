package com.telvovio.catan.board

import kotlin.math.min

// Largest hex size at which the board fits both the available width and height.
private fun computeBaseHexSize(width: Float, availH: Float): Float {
    val baseFromW = width / 10.65f
    val baseFromH = availH / 10.6f
    // Example: width 1065 and height 530 give 100 and 50, so 50.
    return min(baseFromW, baseFromH)
}
