/*
 * Defines a closed set of toast payloads for player actions, so a `when` over them can cover every
 * case.
 */
package com.telvovio.catan.ui.components

import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.ResourceType

sealed interface ActionToastPayload {
    /**
     * Gave and received default to empty maps, so a toast may carry only its message.
     */
    data class DomesticTradeToast(
        val actorName: String,
        val actorColor: PlayerColor,
        val message: String,
        val gave: Map<ResourceType, Int> = emptyMap(),
        val received: Map<ResourceType, Int> = emptyMap(),
    ) : ActionToastPayload

    /**
     * Only the given side has an amount; no count is stored for the received resource.
     */
    data class MaritimeTradeToast(
        val actorName: String,
        val actorColor: PlayerColor,
        val gave: ResourceType,
        val gaveAmount: Int,
        val received: ResourceType,
    ) : ActionToastPayload

    data class DevCardToast(
        val actorName: String,
        val actorColor: PlayerColor,
        val cardType: DevCardType,
        val detail: String? = null,
    ) : ActionToastPayload

    /**
     * Unlike the other payloads, this has no actor name, only a color and text.
     */
    data class StealToast(
        val actorColor: PlayerColor,
        val message: String,
    ) : ActionToastPayload
}
