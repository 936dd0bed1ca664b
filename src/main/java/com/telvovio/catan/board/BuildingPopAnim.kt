package com.telvovio.catan.board

import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.VertexId

/** Pop animation for a building placed at [vertex], identified by [id]. */
data class BuildingPopAnim(
    val id: Long,
    val vertex: VertexId,
    val isCity: Boolean,
    val color: PlayerColor,
)
