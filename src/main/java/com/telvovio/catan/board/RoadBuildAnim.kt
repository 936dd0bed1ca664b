package com.telvovio.catan.board

import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.PlayerColor

// RoadBuildAnim — road built along an edge
data class RoadBuildAnim(
    val id: Long,
    val edge: EdgeId,
    val color: PlayerColor,
)
