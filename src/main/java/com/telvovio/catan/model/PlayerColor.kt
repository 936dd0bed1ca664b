package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** Seat colours, in the order the colour pickers show them. */
@Serializable
enum class PlayerColor { RED, BLUE, ORANGE, WHITE }
