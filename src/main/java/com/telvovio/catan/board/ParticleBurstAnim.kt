package com.telvovio.catan.board

import androidx.compose.ui.graphics.Color
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.VertexId

// ParticleBurstAnim — particle burst at a hex, vertex or edge
data class ParticleBurstAnim(
    val id: Long,
    val centerHex: HexCoord? = null,
    val vertex: VertexId? = null,
    val edge: EdgeId? = null,
    val color: Color,
    val count: Int = 8,
    val isSpark: Boolean = false,
)
