/*
 * Holds one table's settings with defaults, serializable through kotlinx.serialization, and turns
 * the stored turn timer into a usable value.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class TableConfig(
    val maxPlayers: Int = 4,
    val boardMode: BoardMode = BoardMode.RANDOM_BALANCED,
    val turnTimerSeconds: Int = DEFAULT_ACTION_TIMER_SECONDS,
    val friendlyRobber: Boolean = false,
    val robberDealsEnabled: Boolean = true,
    val botTakeoverOnDisconnect: Boolean = true
) {
    /**
     * Zero or negative means unset and falls back to 60; any other value is clamped to 15..180, so
     * 5 becomes 15 and 300 becomes 180.
     */
    fun normalizedTurnTimerSeconds(): Int {
        if (turnTimerSeconds <= 0) {
            return DEFAULT_ACTION_TIMER_SECONDS
        }
        return turnTimerSeconds.coerceIn(MIN_ACTION_TIMER_SECONDS, MAX_ACTION_TIMER_SECONDS)
    }

    companion object {
        const val DEFAULT_ACTION_TIMER_SECONDS: Int = 60
        const val MIN_ACTION_TIMER_SECONDS: Int = 15
        const val MAX_ACTION_TIMER_SECONDS: Int = 180
    }
}
