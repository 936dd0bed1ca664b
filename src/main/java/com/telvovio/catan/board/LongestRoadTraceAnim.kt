package com.telvovio.catan.board

import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.PlayerColor

// Longest Road trace — the edges of a player's longest road.
data class LongestRoadTraceAnim(
    val id: Long,
    val edges: List<EdgeId>,
    val color: PlayerColor,
)
