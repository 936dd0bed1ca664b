/*
 * Holds one player's game snapshot: resource counts, held and newly bought development cards,
 * played knights, remaining road, settlement and city pieces, and connection status, with helpers
 * that total resources and count victory point cards.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** Per-player inventory & piece tracking. */
@Serializable
data class PlayerState(
    val id: String,
    val displayName: String,
    val color: PlayerColor,
    val isBot: Boolean = false,
    val botDifficulty: BotDifficulty? = null,

    val resources: Map<ResourceType, Int> = ResourceType.entries.associateWith { 0 },
    val devCards: List<DevCardType> = emptyList(),
    /** Newly bought dev cards, kept apart from [devCards]. */
    val newlyBoughtDevCards: List<DevCardType> = emptyList(),
    val playedKnights: Int = 0,
    val playedDevCardThisTurn: Boolean = false,

    val remainingRoads: Int = 15,
    val remainingSettlements: Int = 5,
    val remainingCities: Int = 4,

    /** Whether the player is currently connected. */
    val connected: Boolean = true
) {
    // Sums every resource count, so 2 brick plus 3 wool gives 5.
    fun totalResources(): Int = resources.values.sum()
    // Falls back to 0 when a supplied map omits a type.
    fun resourceCount(type: ResourceType): Int = resources[type] ?: 0
    // Counts both card lists, so a just-bought victory point card counts at once.
    fun victoryPointCards(): Int = devCards.count { it == DevCardType.VICTORY_POINT } +
            newlyBoughtDevCards.count { it == DevCardType.VICTORY_POINT }
}
