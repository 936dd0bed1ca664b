package com.telvovio.catan.engine

import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.VertexId

/**
 * Longest Road calculator. Walks the player's road network with a DFS over edges,
 * where another player's settlement/city on an intermediate vertex breaks the chain.
 * Minimum chain length is 5 for the bonus to be awarded.
 */
object LongestRoadCalculator {
    private val topology = BoardTopology.STANDARD

    /**
     * Counts edges, so a lone road scores 1 and a player with no roads scores 0.
     */
    fun longestRoadForPlayer(state: GameState, playerId: String): Int =
        longestRoadPathEdges(state, playerId).size

    /**
     * Returns the actual edge ids of the chosen player's longest contiguous road
     * segment. Empty if the player has no roads.
     */
    fun longestRoadPathEdges(state: GameState, playerId: String): List<EdgeId> {
        val playerEdges = state.roads.filterValues { it == playerId }.keys
        if (playerEdges.isEmpty()) return emptyList()

        // Build adjacency: vertex -> incident edges (filtered to player's)
        val edgesByVertex = mutableMapOf<VertexId, MutableList<EdgeId>>()
        for (e in playerEdges) {
            // getValue throws if a road is on an edge the standard topology doesn't know.
            val (a, b) = topology.edgeToVertices.getValue(e)
            edgesByVertex.getOrPut(a) { mutableListOf() }.add(e)
            edgesByVertex.getOrPut(b) { mutableListOf() }.add(e)
        }

        // Track the longest path (by edge count) found so far.
        var bestPath: List<EdgeId> = emptyList()

        val visited = HashSet<EdgeId>(playerEdges.size)
        val currentPath = ArrayList<EdgeId>(playerEdges.size)

        fun dfs(currentVertex: VertexId, depth: Int) {
            // The path is recorded before the building check, so the edge that reaches an
            // opponent's building still counts; only going on past it is blocked.
            if (depth > bestPath.size) {
                bestPath = currentPath.toList()
            }
            // An opponent settlement/city on an intermediate vertex
            // breaks the road chain.
            val building = state.buildings[currentVertex]
            // Depth 0 is the start vertex, an end of the chain rather than an intermediate point,
            // so an opponent building there does not stop the walk.
            if (depth > 0 && building != null && building.ownerId != playerId) {
                return
            }

            val incident = edgesByVertex[currentVertex] ?: return
            for (edge in incident) {
                // Edges, not vertices, are marked and unmarked on backtrack, so a loop may pass a
                // vertex twice but never reuse a road.
                if (edge in visited) continue
                visited.add(edge)
                currentPath.add(edge)
                val nextVertex = topology.otherVertex(edge, currentVertex)
                dfs(nextVertex, depth + 1)
                currentPath.removeAt(currentPath.lastIndex)
                visited.remove(edge)
            }
        }

        // Every vertex is tried as a start, because the longest chain can begin at any endpoint.
        for (start in edgesByVertex.keys) {
            dfs(start, 0)
        }
        return bestPath
    }

    fun calculateAllRoadLengths(state: GameState): Map<String, Int> =
        state.players.associate { it.id to longestRoadForPlayer(state, it.id) }

    /**
     * Returns the player ID who holds Longest Road, or null if no bonus.
     *
     *  - 5+ roads is required to receive the bonus.
     *  - Ties: the player who currently holds it keeps it, unless their own road
     *    was split. If a tie occurs and no one previously held it, no one gets it.
     */
    fun evaluateLongestRoadHolder(state: GameState): Pair<String?, Int> {
        val lengths = calculateAllRoadLengths(state)
        val maxLen = lengths.values.maxOrNull() ?: 0
        val eligibleMax = maxLen >= 5
        // With a longest chain of 4 or fewer, nobody holds the bonus.
        if (!eligibleMax) return null to 0

        val topPlayers = lengths.filterValues { it == maxLen }.keys
        val current = state.longestRoadOwnerId
        // A holder missing from the lengths map counts as 0.
        val currentLen = if (current != null) lengths[current] ?: 0 else 0

        return when {
            // A single leader wins outright, even when the current holder's road was split.
            topPlayers.size == 1 -> topPlayers.first() to maxLen
            // Reached only on a tie at the top. Example: the holder's recorded 7 is now 6 and two
            // players tie at 6, so nobody gets it.
            current != null && currentLen < state.longestRoadLength -> null to 0  // Split-up: nobody gets it
            current != null && topPlayers.contains(current) -> current to currentLen
            else -> null to 0  // Tie among non-holders: nobody gets it
        }
    }
}
