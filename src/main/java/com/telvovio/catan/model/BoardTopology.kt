package com.telvovio.catan.model

/**
 * Immutable adjacency graph of the board, precomputed from the land hexes.
 *
 * Which hexes touch a vertex, which vertices are at the ends of an edge and
 * which edges/vertices are adjacent are all computed once here, so no
 * neighbour searching is needed at runtime.
 */
class BoardTopology private constructor(
    /** Land hexes (19 for the standard board). */
    val landHexes: List<HexCoord>,
    /** Sea hexes that frame the island. */
    val seaHexes: List<HexCoord>,
) {
    /**
     * Set view of landHexes for constant-time land membership checks.
     */
    val landHexSet: Set<HexCoord>

    /** Hex -> its vertex ids. */
    val hexToVertices: Map<HexCoord, List<VertexId>>
    val hexToEdges: Map<HexCoord, List<EdgeId>>

    /** All distinct vertex ids on the land board. */
    val vertices: Set<VertexId>
    /** All distinct edge ids on the land board. */
    val edges: Set<EdgeId>
    /** Vertex -> list of hexes touching it (1, 2, or 3 for a land board). */
    val vertexToHexes: Map<VertexId, List<HexCoord>>
    /** Vertex -> list of edges touching it. */
    val vertexToEdges: Map<VertexId, List<EdgeId>>
    /** Vertex -> vertices one edge away. */
    val vertexToAdjacentVertices: Map<VertexId, List<VertexId>>
    /** Edge -> endpoint vertices (the two corners it joins). */
    val edgeToVertices: Map<EdgeId, Pair<VertexId, VertexId>>
    /** Edge -> edges sharing an endpoint with it. */
    val edgeToAdjacentEdges: Map<EdgeId, List<EdgeId>>

    /** Vertices on the coast (touching fewer than three land hexes). */
    val coastalVertices: Set<VertexId>
    /** Edges on the coast (touching exactly one land hex). */
    val coastalEdges: Set<EdgeId>

    init {
        // LinkedHash collections keep insertion order, so every map and set below iterates in
        // landHexes order and results are repeatable.
        val landSet = landHexes.toSet()
        val hexToVertices = LinkedHashMap<HexCoord, List<VertexId>>()
        val hexToEdges = LinkedHashMap<HexCoord, List<EdgeId>>()
        val vertices = LinkedHashSet<VertexId>()
        val edges = LinkedHashSet<EdgeId>()
        val vertexToHexes = LinkedHashMap<VertexId, MutableList<HexCoord>>()
        val edgeToHexes = LinkedHashMap<EdgeId, MutableList<HexCoord>>()
        for (hex in landHexes) {
            val vs = hex.vertices()
            val es = hex.edges()
            hexToVertices[hex] = vs
            hexToEdges[hex] = es
            for (v in vs) {
                vertices.add(v)
                // A vertex shared by neighbouring hexes is listed once per hex, so its list length
                // is how many land hexes meet there.
                vertexToHexes.getOrPut(v) { mutableListOf() }.add(hex)
            }
            for (e in es) {
                edges.add(e)
                edgeToHexes.getOrPut(e) { mutableListOf() }.add(hex)
            }
        }

        val edgeToVertices = LinkedHashMap<EdgeId, Pair<VertexId, VertexId>>()
        val vertexToEdges = LinkedHashMap<VertexId, MutableList<EdgeId>>()
        for (e in edges) {
            val (a, b) = e.endpoints()
            // Every endpoint must be a corner of some land hex; an inconsistent hex list fails
            // construction here.
            require(a in vertices && b in vertices) { "Edge $e connects outside board: $a, $b" }
            edgeToVertices[e] = a to b
            vertexToEdges.getOrPut(a) { mutableListOf() }.add(e)
            vertexToEdges.getOrPut(b) { mutableListOf() }.add(e)
        }

        val vertexToAdjacentVertices = LinkedHashMap<VertexId, List<VertexId>>()
        for (v in vertices) {
            val adjacent = vertexToEdges[v].orEmpty().map { e ->
                val (a, b) = edgeToVertices.getValue(e)
                if (a == v) b else a
            }
            vertexToAdjacentVertices[v] = adjacent
        }

        // Relies on edgeToVertices and vertexToEdges being fully built above.
        val edgeToAdjacentEdges = LinkedHashMap<EdgeId, List<EdgeId>>()
        for (e in edges) {
            val (a, b) = edgeToVertices.getValue(e)
            // Edge e is in both endpoint lists, so it is filtered out; distinct also keeps any
            // other edge from appearing twice.
            val adjacent = (vertexToEdges[a].orEmpty() + vertexToEdges[b].orEmpty())
                .distinct()
                .filter { it != e }
            edgeToAdjacentEdges[e] = adjacent
        }

        // An edge shared by two land hexes is inland; one owner means the other side is sea.
        val coastalEdges = edgeToHexes
            .filterValues { it.size == 1 }
            .keys
        // An inland vertex touches three land hexes; any fewer means it borders sea.
        val coastalVertices = vertexToHexes
            .filterValues { it.size < 3 }
            .keys

        this.hexToVertices = hexToVertices
        this.hexToEdges = hexToEdges
        this.vertices = vertices
        this.edges = edges
        this.vertexToHexes = vertexToHexes
        this.vertexToEdges = vertexToEdges
        this.vertexToAdjacentVertices = vertexToAdjacentVertices
        this.edgeToVertices = edgeToVertices
        this.edgeToAdjacentEdges = edgeToAdjacentEdges
        this.landHexSet = landSet
        this.coastalEdges = coastalEdges
        this.coastalVertices = coastalVertices
    }

    /** The other endpoint of [edge] from [from]. */
    fun otherVertex(edge: EdgeId, from: VertexId): VertexId {
        // Throws for an unknown edge, and errors below when from is not one of its endpoints.
        val (a, b) = edgeToVertices.getValue(edge)
        return when (from) {
            a -> b
            b -> a
            else -> error("Vertex $from is not an endpoint of edge $edge")
        }
    }

    companion object {
        /**
         * Built once, on first access.
         */
        val STANDARD: BoardTopology by lazy {
            val center = HexCoord(0, 0)
            val land = mutableListOf<HexCoord>()
            for (r in -2..2) {
                for (q in -2..2) {
                    val coord = HexCoord(q, r)
                    // Filters the 5x5 square of 25 candidates down to 19 hexes within distance 2
                    // (1 + 6 + 12).
                    if (coord.distanceTo(center) <= 2) land.add(coord)
                }
            }
            val sea = mutableListOf<HexCoord>()
            // Walks the radius-3 ring: six directions times three steps gives 18 sea hexes, and
            // the last step lands back on the start without adding it again.
            var ring = HexCoord(0, -3)
            val directions = listOf(
                HexCoord(1, 0),
                HexCoord(0, 1),
                HexCoord(-1, 1),
                HexCoord(-1, 0),
                HexCoord(0, -1),
                HexCoord(1, -1),
            )
            for (d in directions) {
                repeat(3) {
                    sea.add(ring)
                    ring = HexCoord(ring.q + d.q, ring.r + d.r)
                }
            }
            BoardTopology(land, sea)
        }
    }
}
