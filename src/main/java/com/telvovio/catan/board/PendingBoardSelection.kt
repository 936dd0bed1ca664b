package com.telvovio.catan.board

import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.VertexId

// PendingBoardSelection — a hex, vertex or edge selected on the board
sealed interface PendingBoardSelection {
    data class Hex(val coord: HexCoord) : PendingBoardSelection
    /**
     * Data-class equality includes isCityUpgrade, so the same vertex with different flag values
     * compares unequal.
     */
    data class Vertex(val id: VertexId, val isCityUpgrade: Boolean) : PendingBoardSelection
    data class Edge(val id: EdgeId) : PendingBoardSelection
}
