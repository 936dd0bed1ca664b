package com.telvovio.catan.persistence

/** The player's stored settings; the defaults are those SettingsRepository falls back to. */
data class AppSettings(
    val displayName: String = "Player",
    val serverUrl: String = SettingsRepository.DEFAULT_SERVER_URL,
    val soundEnabled: Boolean = true,
    val musicEnabled: Boolean = true,
    val hapticsEnabled: Boolean = true,
    val fastBots: Boolean = false,
    val guestToken: String? = null,
    val guestPlayerId: String? = null,
    val hasCompletedTutorial: Boolean = false,
)
