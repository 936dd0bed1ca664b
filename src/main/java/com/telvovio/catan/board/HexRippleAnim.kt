package com.telvovio.catan.board

import androidx.compose.ui.graphics.Color
import com.telvovio.catan.model.HexCoord

// HexRippleAnim — ripple on a hex in an accent color
data class HexRippleAnim(
    val id: Long,
    val hex: HexCoord,
    val accentColor: Color,
)
