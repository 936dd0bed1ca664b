package com.telvovio.catan.menu

import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.PlayerColor

/**
 * Per-seat settings; difficulty is kept even when isBot is false.
 */
private data class SeatDraft(
    val color: PlayerColor,
    val isBot: Boolean,
    val difficulty: BotDifficulty,
    val name: String,
)
