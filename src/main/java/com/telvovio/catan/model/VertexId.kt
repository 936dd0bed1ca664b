/*
 * Names a board vertex by hex coordinates plus an N or S corner, and derives the three edges that
 * meet there.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class VertexId(val q: Int, val r: Int, val dir: VertexDir) {
    /** The 3 edges that touch this vertex. */
    fun edges(): List<EdgeId> = when (dir) {
        VertexDir.N -> listOf(
            EdgeId(q, r, EdgeDir.NW),
            EdgeId(q, r, EdgeDir.NE),
            EdgeId(q, r - 1, EdgeDir.E),
        )
        // Example: VertexId(2, 0, S) gives EdgeId(1, 1, NE), EdgeId(2, 1, NW) and EdgeId(2, 0, E).
        VertexDir.S -> listOf(
            EdgeId(q - 1, r + 1, EdgeDir.NE),
            EdgeId(q, r + 1, EdgeDir.NW),
            EdgeId(q, r, EdgeDir.E),
        )
    }

    override fun toString(): String = "V($q,$r,$dir)"
}
