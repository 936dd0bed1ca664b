package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * The vertices Pair serializes as an object with "first" and "second" keys.
 */
@Serializable
data class Harbor(
    val id: String,
    val type: HarborType,
    val seaHex: HexCoord,     // the sea tile this harbor sits on
    val vertices: Pair<VertexId, VertexId> // the two vertices served by this harbor
)
