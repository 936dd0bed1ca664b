/*
 * Serializable per-player setup record; unless passed, isLocalHuman is the inverse of isBot.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSetupSpec(
    val id: String,
    val displayName: String,
    val color: PlayerColor,
    val isBot: Boolean = false,
    val botDifficulty: BotDifficulty? = null,
    val isLocalHuman: Boolean = !isBot,
)
