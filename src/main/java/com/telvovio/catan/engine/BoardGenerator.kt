/*
 * Builds the starting state of a standard Catan game, made up of the board tiles, the harbors, the
 * bank and a shuffled development deck. createNewGame calls generateBoard, which either reads the
 * fixed beginner maps or shuffles terrains onto the topology's land hexes. In random mode, number
 * tokens are placed so that no 6 or 8 touches another 6 or 8. The search tries random shuffles
 * first, then backtracking, and finally falls back to the plain standard order. One Random
 * instance is passed through every shuffle, so the same seed gives the same board and deck.
 */
package com.telvovio.catan.engine

import com.telvovio.catan.model.BoardMode
import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.Harbor
import com.telvovio.catan.model.HarborType
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.HexTile
import com.telvovio.catan.model.PlayerState
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.TerrainType
import com.telvovio.catan.model.TurnPhase
import kotlin.random.Random

/** Builds the standard Catan board, either the fixed beginner layout or a random one with balanced number tokens. */
object BoardGenerator {

    /**
     * This supplies the land hexes, sea hexes, coastal edges and edge-to-vertex lookup used by the
     * code below.
     */
    private val topology = BoardTopology.STANDARD

    /**
     * Holds 19 terrains: 4 forest, 3 hills, 4 pasture, 4 fields, 3 mountains and 1 desert. Random
     * mode zips this list with the land hexes by position.
     */
    private val standardTerrains = listOf(
        TerrainType.FOREST, TerrainType.FOREST, TerrainType.FOREST, TerrainType.FOREST,
        TerrainType.HILLS,  TerrainType.HILLS,  TerrainType.HILLS,
        TerrainType.PASTURE, TerrainType.PASTURE, TerrainType.PASTURE, TerrainType.PASTURE,
        TerrainType.FIELDS, TerrainType.FIELDS, TerrainType.FIELDS, TerrainType.FIELDS,
        TerrainType.MOUNTAINS, TerrainType.MOUNTAINS, TerrainType.MOUNTAINS,
        TerrainType.DESERT
    )

    /** Number tokens for 18 producing tiles (desert gets none). */
    private val standardTokens = listOf(5, 2, 6, 3, 8, 10, 9, 12, 11, 4, 8, 10, 9, 4, 5, 6, 3, 11)

    /**
     * Nine harbor types. Beginner mode uses this order as written, and random mode shuffles it. A
     * harbor's place in the list becomes its id and chooses its sea hex.
     */
    private val harborTypes = listOf(
        HarborType.GENERIC_3_TO_1, HarborType.GRAIN_2_TO_1, HarborType.ORE_2_TO_1,
        HarborType.GENERIC_3_TO_1, HarborType.WOOL_2_TO_1,  HarborType.GENERIC_3_TO_1,
        HarborType.GENERIC_3_TO_1, HarborType.BRICK_2_TO_1, HarborType.LUMBER_2_TO_1
    )

    fun generateBoard(mode: BoardMode, rng: Random): Pair<Map<HexCoord, HexTile>, List<Harbor>> {
        return when (mode) {
            BoardMode.BEGINNER -> generateBeginner()
            BoardMode.RANDOM_BALANCED -> generateRandomBalanced(rng)
        }
    }

    /**
     * Tiles are inserted in topology order. getValue throws if a land hex has no entry. The desert
     * never looks up a token because the token map has no entry for (0, 0).
     */
    private fun generateBeginner(): Pair<Map<HexCoord, HexTile>, List<Harbor>> {
        val tiles = LinkedHashMap<HexCoord, HexTile>()
        for (coord in topology.landHexes) {
            val terrain = beginnerTerrainByCoord.getValue(coord)
            val number = if (terrain == TerrainType.DESERT) null else beginnerTokenByCoord.getValue(coord)
            tiles[coord] = HexTile(coord, terrain, number)
        }
        return tiles to buildHarbors(harborTypes)
    }

    private val beginnerTerrainByCoord: Map<HexCoord, TerrainType> = mapOf(
        HexCoord(0, -2) to TerrainType.MOUNTAINS,
        HexCoord(1, -2) to TerrainType.PASTURE,
        HexCoord(2, -2) to TerrainType.FOREST,
        HexCoord(-1, -1) to TerrainType.FIELDS,
        HexCoord(0, -1) to TerrainType.HILLS,
        HexCoord(1, -1) to TerrainType.PASTURE,
        HexCoord(2, -1) to TerrainType.HILLS,
        HexCoord(-2, 0) to TerrainType.FIELDS,
        HexCoord(-1, 0) to TerrainType.FOREST,
        HexCoord(0, 0) to TerrainType.DESERT,
        HexCoord(1, 0) to TerrainType.FOREST,
        HexCoord(2, 0) to TerrainType.MOUNTAINS,
        HexCoord(-2, 1) to TerrainType.FOREST,
        HexCoord(-1, 1) to TerrainType.MOUNTAINS,
        HexCoord(0, 1) to TerrainType.FIELDS,
        HexCoord(1, 1) to TerrainType.PASTURE,
        HexCoord(-2, 2) to TerrainType.HILLS,
        HexCoord(-1, 2) to TerrainType.FIELDS,
        HexCoord(0, 2) to TerrainType.PASTURE
    )

    /**
     * Has 18 entries, one for every beginner land hex except the desert at (0, 0).
     */
    private val beginnerTokenByCoord: Map<HexCoord, Int> = mapOf(
        HexCoord(0, -2) to 10,
        HexCoord(1, -2) to 2,
        HexCoord(2, -2) to 9,
        HexCoord(-1, -1) to 12,
        HexCoord(0, -1) to 6,
        HexCoord(1, -1) to 4,
        HexCoord(2, -1) to 10,
        HexCoord(-2, 0) to 9,
        HexCoord(-1, 0) to 11,
        HexCoord(1, 0) to 3,
        HexCoord(2, 0) to 8,
        HexCoord(-2, 1) to 8,
        HexCoord(-1, 1) to 3,
        HexCoord(0, 1) to 4,
        HexCoord(1, 1) to 5,
        HexCoord(-2, 2) to 5,
        HexCoord(-1, 2) to 6,
        HexCoord(0, 2) to 11
    )

    /**
     * The desert is never in producing, so tokenBag[coord] is null for it. Its HexTile therefore
     * gets no number.
     */
    private fun generateRandomBalanced(rng: Random): Pair<Map<HexCoord, HexTile>, List<Harbor>> {
        val terrains = standardTerrains.shuffled(rng)
        val coords = topology.landHexes
        val terrainByCoord = coords.zip(terrains).toMap()
        val producing = coords.filter { terrainByCoord.getValue(it) != TerrainType.DESERT }
        val tokenBag = assignBalancedTokens(producing, rng)

        val tiles = LinkedHashMap<HexCoord, HexTile>()
        for (coord in coords) {
            val terrain = terrainByCoord.getValue(coord)
            tiles[coord] = HexTile(coord, terrain, tokenBag[coord])
        }
        return tiles to buildHarbors(harborTypes.shuffled(rng))
    }

    /**
     * Up to 250 random shuffles are tried, and the first one with no adjacent 6/8 is returned. If
     * none works, the backtracking search runs. The final zip keeps the standard order, which is
     * not checked for adjacency.
     */
    private fun assignBalancedTokens(producing: List<HexCoord>, rng: Random): Map<HexCoord, Int> {
        repeat(250) {
            val tokens = standardTokens.shuffled(rng)
            val mapping = producing.zip(tokens).toMap()
            if (!hasAdjacentHighNumbers(mapping)) return mapping
        }
        // Fallback: backtracking search for a valid assignment.
        val mapping = LinkedHashMap<HexCoord, Int>()
        val bag = standardTokens.shuffled(rng).toMutableList()
        if (backtrackTokens(producing, 0, bag, mapping)) return mapping

        // Last-resort safety net: preserve the original standard order.
        return producing.zip(standardTokens).toMap()
    }

    /**
     * Assigns tokens depth-first in coords order. A high token is rejected only against neighbors
     * that already have a token. Later neighbors are checked when their own turn comes, so every
     * adjacent pair is still checked once.
     */
    private fun backtrackTokens(
        coords: List<HexCoord>,
        index: Int,
        bag: MutableList<Int>,
        mapping: MutableMap<HexCoord, Int>
    ): Boolean {
        if (index == coords.size) return true
        val coord = coords[index]
        val triedTokens = mutableSetOf<Int>()
        for (i in bag.indices) {
            val token = bag[i]
            // The bag holds duplicates such as two 8s or two 3s. Trying the same value twice at
            // one position would repeat an identical subtree, so it is skipped.
            if (!triedTokens.add(token)) continue
            if (isHighNumber(token) && coord.neighbors().any { n -> isHighNumber(mapping[n]) }) continue

            // The token is taken out while the loop is running. On failure it is put back at the
            // same index i, so the bag keeps its size and order and the remaining indices still
            // point at the right tokens.
            bag.removeAt(i)
            mapping[coord] = token
            if (backtrackTokens(coords, index + 1, bag, mapping)) return true
            mapping.remove(coord)
            bag.add(i, token)
        }
        return false
    }

    /**
     * Neighbors with no token, such as the desert or hexes outside the mapping, give null.
     * isHighNumber(null) is false, so they never count as a clash.
     */
    private fun hasAdjacentHighNumbers(mapping: Map<HexCoord, Int>): Boolean {
        return mapping.any { (coord, token) ->
            if (!isHighNumber(token)) return@any false
            coord.neighbors().any { neighbor -> isHighNumber(mapping[neighbor]) }
        }
    }

    /**
     * Accepts null so that map lookups for hexes without a token can be passed in directly.
     */
    private fun isHighNumber(token: Int?): Boolean = token == 6 || token == 8

    /**
     * Harbor i sits on the sea hex at index 2 * i, so harbor 3 uses sea hex 6 and nine types need
     * at least 17 sea hexes. Its edge is the first coastal edge whose two vertices both belong to
     * that sea hex. first throws if no such edge exists.
     */
    private fun buildHarbors(types: List<HarborType>): List<Harbor> {
        val seaHexes = topology.seaHexes
        return types.mapIndexed { index, type ->
            val seaHex = seaHexes[index * 2]
            val seaVertices = seaHex.vertices().toSet()
            val edge = topology.coastalEdges.first { e ->
                val (v1, v2) = topology.edgeToVertices.getValue(e)
                v1 in seaVertices && v2 in seaVertices
            }
            val vertices = topology.edgeToVertices.getValue(edge)
            Harbor("harbor_$index", type, seaHex, vertices)
        }
    }

    /**
     * Gives 19 cards of every resource type.
     */
    fun standardBank(): Map<ResourceType, Int> =
        ResourceType.entries.associateWith { 19 }

    /**
     * Makes 25 cards in total: 14 knights, 5 victory points and 2 of each progress card. They are
     * shuffled with the shared rng.
     */
    fun standardDevDeck(rng: Random): List<DevCardType> {
        val deck = mutableListOf<DevCardType>()
        repeat(14) { deck += DevCardType.KNIGHT }
        repeat(5) { deck += DevCardType.VICTORY_POINT }
        repeat(2) { deck += DevCardType.ROAD_BUILDING }
        repeat(2) { deck += DevCardType.YEAR_OF_PLENTY }
        repeat(2) { deck += DevCardType.MONOPOLY }
        return deck.shuffled(rng)
    }

    /**
     * A player count outside 3 to 4 throws IllegalArgumentException. The robber starts on the
     * desert tile, and first throws if the board has none.
     */
    fun createNewGame(gameId: String, config: GameConfig, rng: Random = Random.Default): GameState {
        require(config.players.size in 3..4) { "Catan requires 3 or 4 players" }

        val (tiles, harbors) = generateBoard(config.boardMode, rng)
        val desertCoord = tiles.values.first { it.terrain == TerrainType.DESERT }.coord
        val players = config.players.map {
            PlayerState(
                id = it.id,
                displayName = it.displayName,
                color = it.color,
                isBot = it.isBot,
                botDifficulty = it.botDifficulty
            )
        }

        // The game opens in the first setup round's settlement step, with the first configured
        // player active.
        return GameState(
            gameId = gameId,
            config = config,
            tiles = tiles,
            harbors = harbors,
            robberHex = desertCoord,
            bankResources = standardBank(),
            devCardDeck = standardDevDeck(rng),
            players = players,
            phase = TurnPhase.SETUP_ROUND_1_SETTLEMENT,
            activePlayerIndex = 0
        )
    }
}
