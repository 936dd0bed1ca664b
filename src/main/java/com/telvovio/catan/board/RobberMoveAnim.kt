package com.telvovio.catan.board

import com.telvovio.catan.model.HexCoord

// Robber move effect — the robber moves from one hex to another.
data class RobberMoveAnim(
    val id: Long,
    val fromHex: HexCoord,
    val toHex: HexCoord,
)
