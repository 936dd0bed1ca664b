/*
 * Describes which board element the user may pick: each pick mode carries its set of legal
 * targets, while ViewOnly carries none.
 */
package com.telvovio.catan.board

import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.VertexId

sealed interface BoardInteractionMode {
    data class PickVertex(
        val legalVertices: Set<VertexId>,
        val isCityUpgrade: Boolean = false
    ) : BoardInteractionMode

    data class PickEdge(
        val legalEdges: Set<EdgeId>
    ) : BoardInteractionMode

    data class PickHex(
        val legalHexes: Set<HexCoord>
    ) : BoardInteractionMode

    data object ViewOnly : BoardInteractionMode
}
