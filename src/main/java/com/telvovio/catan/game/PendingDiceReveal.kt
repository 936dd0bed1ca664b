package com.telvovio.catan.game

import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.ResourceType

/**
 * A dice roll with its payouts and the view snapshot to show once the roll is revealed.
 */
private data class PendingDiceReveal(
    val diceEventId: Long,
    val rollSum: Int,
    val payouts: Map<String, Map<ResourceType, Int>>,
    val snapshotView: PlayerGameView,
)
