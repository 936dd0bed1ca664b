/*
 * Serializable set of phases: two setup rounds of settlement then road, pre-roll, robber steps,
 * main turn, card selections and game over.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
enum class TurnPhase {
    SETUP_ROUND_1_SETTLEMENT,
    SETUP_ROUND_1_ROAD,
    SETUP_ROUND_2_SETTLEMENT,
    SETUP_ROUND_2_ROAD,
    PRE_ROLL,
    ROBBER_DISCARD,
    ROBBER_MOVE,
    ROBBER_STEAL,
    MAIN_TURN,
    ROAD_BUILDING_PLACEMENT,
    YEAR_OF_PLENTY_SELECT,
    MONOPOLY_SELECT,
    GAME_OVER,
}
