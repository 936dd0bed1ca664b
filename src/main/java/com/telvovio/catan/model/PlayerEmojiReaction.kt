package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** An emoji sent by a player at a game or table. */
@Serializable
data class PlayerEmojiReaction(
    val id: String,
    val playerId: String,
    val emoji: EmojiReaction,
    val timestampMs: Long,
)
