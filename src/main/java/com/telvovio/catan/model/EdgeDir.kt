package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** Which side of a hex an edge lies on. */
@Serializable
enum class EdgeDir { NW, NE, E }
