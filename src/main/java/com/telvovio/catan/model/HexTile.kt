package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Equality compares terrain and token as well as coord.
 */
@Serializable
data class HexTile(
    val coord: HexCoord,
    val terrain: TerrainType,
    /** Number token on this tile, or null if it has none. */
    val numberToken: Int? = null,
)
