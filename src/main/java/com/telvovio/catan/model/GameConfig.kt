/*
 * Serializable game setup holding the players plus board, robber and victory-point options, each
 * option falling back to its default when omitted.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class GameConfig(
    val players: List<PlayerSetupSpec>,
    val boardMode: BoardMode = BoardMode.RANDOM_BALANCED,
    val friendlyRobber: Boolean = false,
    val robberDealsEnabled: Boolean = true,
    val victoryPointsTarget: Int = 10,
)
