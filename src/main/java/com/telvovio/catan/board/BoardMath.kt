/*
 * Maps axial hex, vertex and edge ids to pixel positions for pointy-top hexes of size hexSize,
 * then finds the candidate nearest a board point within a distance cap. Vertex positions come from
 * hex centres and edge positions from their two vertices. All three searches share one loop shape.
 */
package com.telvovio.catan.board

import androidx.compose.ui.geometry.Offset
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.VertexDir
import com.telvovio.catan.model.VertexId
import kotlin.math.hypot
import kotlin.math.sqrt

object BoardMath {
    private val SQRT3 = sqrt(3f)

    // Axial coordinates to the pixel centre of a pointy-top hex.
    fun hexToPixel(coord: HexCoord, hexSize: Float): Offset {
        // Example: q=1, r=2, size 10 gives x ≈ 1.732*10*2 ≈ 34.64 and y = 1.5*10*2 = 30; hex (0,0)
        // maps to (0,0), so results are relative to that centre.
        val x = SQRT3 * hexSize * (coord.q + coord.r / 2f)
        val y = 1.5f * hexSize * (coord.r.toFloat())
        return Offset(x, y)
    }

    // Corners clockwise, starting at the top.
    fun hexCorners(center: Offset, hexSize: Float): List<Offset> {
        // w is half the hex width and h the y offset of the side corners; size 10 gives w ≈ 8.66
        // and h = 5.
        val w = SQRT3 * hexSize / 2f
        val h = hexSize / 2f
        return listOf(
            Offset(center.x, center.y - hexSize),
            Offset(center.x + w, center.y - h),
            Offset(center.x + w, center.y + h),
            Offset(center.x, center.y + hexSize),
            Offset(center.x - w, center.y + h),
            Offset(center.x - w, center.y - h),
        )
    }

    fun vertexToPixel(v: VertexId, hexSize: Float): Offset {
        val center = hexToPixel(HexCoord(v.q, v.r), hexSize)
        // N and S match corners 0 and 3 of hexCorners, so each vertex is placed at the top or
        // bottom corner of its own hex.
        return when (v.dir) {
            VertexDir.N -> Offset(center.x, center.y - hexSize)
            VertexDir.S -> Offset(center.x, center.y + hexSize)
        }
    }

    fun edgeEndpointsPixel(e: EdgeId, hexSize: Float): Pair<Offset, Offset> {
        val (v1, v2) = e.endpoints()
        return vertexToPixel(v1, hexSize) to vertexToPixel(v2, hexSize)
    }

    fun edgeMidpointPixel(e: EdgeId, hexSize: Float): Offset {
        val (a, b) = edgeEndpointsPixel(e, hexSize)
        return Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    }

    fun findNearestVertex(
        boardPoint: Offset,
        candidates: Iterable<VertexId>,
        hexSize: Float,
        maxDistancePx: Float
    ): VertexId? {
        var best: VertexId? = null
        // Starting at the cap means no point farther than maxDistancePx is chosen; empty
        // candidates or no hit within the cap return null.
        var bestDist = maxDistancePx
        for (v in candidates) {
            val p = vertexToPixel(v, hexSize)
            val d = hypot((boardPoint.x - p.x).toDouble(), (boardPoint.y - p.y).toDouble()).toFloat()
            // Using <= lets a later candidate at equal distance replace an earlier one, so ties go
            // to the last in iteration order.
            if (d <= bestDist) {
                bestDist = d; best = v
            }
        }
        return best
    }

    fun findNearestEdge(
        boardPoint: Offset,
        candidates: Iterable<EdgeId>,
        hexSize: Float,
        maxDistancePx: Float
    ): EdgeId? {
        var best: EdgeId? = null
        var bestDist = maxDistancePx
        for (e in candidates) {
            // Same search as findNearestVertex, measured to edge midpoints.
            val p = edgeMidpointPixel(e, hexSize)
            val d = hypot((boardPoint.x - p.x).toDouble(), (boardPoint.y - p.y).toDouble()).toFloat()
            if (d <= bestDist) {
                bestDist = d; best = e
            }
        }
        return best
    }

    fun findNearestHex(
        boardPoint: Offset,
        candidates: Iterable<HexCoord>,
        hexSize: Float,
        maxDistancePx: Float
    ): HexCoord? {
        var best: HexCoord? = null
        var bestDist = maxDistancePx
        for (h in candidates) {
            // Measured to hex centres, with the same cap and tie rule.
            val p = hexToPixel(h, hexSize)
            val d = hypot((boardPoint.x - p.x).toDouble(), (boardPoint.y - p.y).toDouble()).toFloat()
            if (d <= bestDist) {
                bestDist = d; best = h
            }
        }
        return best
    }
}
