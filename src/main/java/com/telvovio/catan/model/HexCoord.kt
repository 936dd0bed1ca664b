package com.telvovio.catan.model

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Cube coordinates for a hex tile. Invariant: q + r + s == 0.
 *
 * Pointy-top orientation. Axial directions (add to [q], [r]):
 *   E  = (+1,  0)   W  = (-1,  0)
 *   NE = (+1, -1)   SW = (-1, +1)
 *   SE = ( 0, +1)   NW = ( 0, -1)
 */
@Serializable
data class HexCoord(val q: Int, val r: Int) {
    /**
     * Derived rather than stored, so q + r + s == 0 always holds and only q and r are serialized.
     * Example: (2,-1) gives s = -1.
     */
    val s: Int get() = -q - r

    /**
     * Cube distance is the largest of the three axis differences. Example: (0,0) to (2,-1) gives
     * differences 2, 1, 1, so distance 2.
     */
    fun distanceTo(other: HexCoord): Int =
        maxOf(abs(q - other.q), abs(r - other.r), abs(s - other.s))

    /**
     * Listed E, NE, NW, W, SW, SE, which runs the opposite way round from vertices() and edges().
     */
    fun neighbors(): List<HexCoord> = listOf(
        HexCoord(q + 1, r),     // E
        HexCoord(q + 1, r - 1), // NE
        HexCoord(q,     r - 1), // NW
        HexCoord(q - 1, r),     // W
        HexCoord(q - 1, r + 1), // SW
        HexCoord(q,     r + 1), // SE
    )

    /**
     * The 6 corner vertices of this tile, in clockwise order from N.
     * Each corner is expressed as a canonical [VertexId] (owned by this tile or a
     * neighbor depending on direction). Adjacent tiles that share a corner will
     * return the same [VertexId].
     */
    fun vertices(): List<VertexId> = listOf(
        VertexId(q,     r,     VertexDir.N), // N  corner
        VertexId(q + 1, r - 1, VertexDir.S), // NE corner (from NE neighbor)
        VertexId(q,     r + 1, VertexDir.N), // SE corner (from SE neighbor)
        VertexId(q,     r,     VertexDir.S), // S  corner
        VertexId(q - 1, r + 1, VertexDir.N), // SW corner (from SW neighbor)
        VertexId(q,     r - 1, VertexDir.S), // NW corner (from NW neighbor)
    )

    /**
     * The 6 edges of this tile, in clockwise order from NE.
     * Each edge is expressed as a canonical [EdgeId]. Adjacent tiles that share
     * an edge will return the same [EdgeId].
     */
    fun edges(): List<EdgeId> = listOf(
        EdgeId(q,     r,     EdgeDir.NE),  // neighbor: NE
        EdgeId(q,     r,     EdgeDir.E),   // neighbor: E
        EdgeId(q,     r + 1, EdgeDir.NW),  // neighbor: SE
        EdgeId(q - 1, r + 1, EdgeDir.NE),  // neighbor: SW
        EdgeId(q - 1, r,     EdgeDir.E),   // neighbor: W
        EdgeId(q,     r,     EdgeDir.NW),  // neighbor: NW
    )

    /**
     * Prints only q and r, since s always follows from them.
     */
    override fun toString(): String = "($q,$r)"
}
