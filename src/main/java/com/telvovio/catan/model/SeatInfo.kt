/*
 * Serializable description of one seat's occupant, color and human-or-bot type, with ready, host
 * and connection flags; bot difficulty defaults to null.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class SeatInfo(
    val seatIndex: Int,
    val playerId: String,
    val displayName: String,
    val type: SeatType,
    val color: PlayerColor,
    val botDifficulty: BotDifficulty? = null,
    val isReady: Boolean = false,
    val isHost: Boolean = false,
    val isConnected: Boolean = true,
)
