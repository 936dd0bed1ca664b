package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * Bot AI strength.
 */
@Serializable
enum class BotDifficulty { EASY, MEDIUM, HARD }
