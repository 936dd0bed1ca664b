package com.telvovio.catan.board

import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.ResourceType

// Payout popup — resource amount paid out from a hex.
data class HexPayoutPopup(
    val id: Long,
    val hex: HexCoord,
    val resource: ResourceType,
    val amount: Int,
)
