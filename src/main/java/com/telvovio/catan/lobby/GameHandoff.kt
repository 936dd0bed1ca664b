/*
 * Carries a table id, ticket, and optional starting view and turn timer.
 */
package com.telvovio.catan.lobby

import com.telvovio.catan.model.PlayerGameView

data class GameHandoff(
    val tableId: String,
    val ticket: String,
    val initialView: PlayerGameView?,
    val initialTurnSecondsRemaining: Int?,
)
