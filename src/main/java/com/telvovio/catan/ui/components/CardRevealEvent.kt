/*
 * Defines the two shapes a card reveal event can take; the sealed interface makes a when over them
 * exhaustive, and each must supply a Long id.
 */
package com.telvovio.catan.ui.components

import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PublicPlayerInfo

sealed interface CardRevealEvent {
    val id: Long

    data class SpecialAwardReveal(
        override val id: Long,
        val awardType: SpecialAwardType,
        val holder: PublicPlayerInfo,
        val metricValue: Int,
    ) : CardRevealEvent

    /**
     * The subtitle defaults to null, so callers may leave it out.
     */
    data class DevCardReveal(
        override val id: Long,
        val cardType: DevCardType,
        val actorName: String,
        val actorColor: PlayerColor,
        val subtitle: String? = null,
    ) : CardRevealEvent
}
