package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Which vertex of a hex (q, r) a [VertexId] refers to.
 */
@Serializable
enum class VertexDir {
    /** Corners: NW-edge and NE-edge of the hex, + E-edge of the hex at (q, r - 1). */
    N,
    /** Corners: E-edge of the hex, NE-edge of the hex at (q - 1, r + 1), + NW-edge of the hex at (q, r + 1). */
    S
}
