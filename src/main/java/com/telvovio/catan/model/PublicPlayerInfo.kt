package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** What every player sees about every other player. */
@Serializable
data class PublicPlayerInfo(
    val id: String,
    val displayName: String,
    val color: PlayerColor,
    val isBot: Boolean,
    val botDifficulty: BotDifficulty?,
    val resourceCount: Int,
    val unplayedDevCardCount: Int,
    val playedKnights: Int,
    val roadCount: Int,
    val settlementCount: Int,
    val cityCount: Int,
    val remainingRoads: Int,
    val remainingSettlements: Int,
    val remainingCities: Int,
    val visibleVp: Int,
    val longestRoadLength: Int,
    val hasLongestRoad: Boolean,
    val hasLargestArmy: Boolean,
    val connected: Boolean,
)
