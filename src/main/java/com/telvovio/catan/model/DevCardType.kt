package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** The five kinds of development card in the deck. */
@Serializable
enum class DevCardType { KNIGHT, VICTORY_POINT, ROAD_BUILDING, YEAR_OF_PLENTY, MONOPOLY }
