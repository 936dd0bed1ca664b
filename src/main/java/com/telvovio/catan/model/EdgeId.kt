package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Identifier for a road position (an edge between two adjacent vertices).
 *
 * The endpoints per direction are:
 *  - [EdgeDir.NE] between (q,r).N and (q+1,r-1).S
 *  - [EdgeDir.E]  between (q+1,r-1).S and (q,r+1).N
 *  - [EdgeDir.NW] between (q,r-1).S and (q,r).N
 */
@Serializable
data class EdgeId(val q: Int, val r: Int, val dir: EdgeDir) {
    /** The two vertices this edge connects. */
    fun endpoints(): Pair<VertexId, VertexId> = when (dir) {
        // Example: EdgeId(0,0,NE) joins VertexId(0,0,N) and VertexId(1,-1,S); the E edge starts at
        // that same S vertex.
        EdgeDir.NE -> VertexId(q, r, VertexDir.N) to VertexId(q + 1, r - 1, VertexDir.S)
        EdgeDir.E -> VertexId(q + 1, r - 1, VertexDir.S) to VertexId(q, r + 1, VertexDir.N)
        EdgeDir.NW -> VertexId(q, r - 1, VertexDir.S) to VertexId(q, r, VertexDir.N)
    }

    /**
     * Overrides the data-class default so edges print compactly, e.g. E(0,0,NE).
     */
    override fun toString() = "E($q,$r,$dir)"
}
