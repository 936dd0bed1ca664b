/*
 * Helpers for turning game events into screen feedback: they find which events are new at the head
 * of an event list, play a matching sound per event, name the player behind an event, and build
 * per-hex payout popups for a dice roll. The functions share no state and depend only on their
 * arguments. The only side effects are the calls made on SoundEffects.
 */
package com.telvovio.catan.game

import com.telvovio.catan.audio.SoundEffects
import com.telvovio.catan.board.HexPayoutPopup
import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.BuildingType
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.ResourceType

/**
 * Number of events at the front of [current] that are new compared to [previous]: the smallest k for which
 * [current] without its first k events equals the start of [previous]. Returns the whole size when nothing matches.
 */
private fun findPrependedCount(previous: List<GameEvent>, current: List<GameEvent>): Int {
    if (previous.isEmpty()) return current.size
    // Example: previous [A,B,C] and current [X,A,B]; k=0 compares [X,A,B] with [A,B,C] and fails,
    // while k=1 compares [A,B] with [A,B] and returns 1. At k=current.size both sides are empty,
    // so a non-empty previous always ends the loop there at the latest.
    for (k in 0..current.size) {
        val tailLen = current.size - k
        // The length check keeps take(tailLen) a true prefix of previous, so a tail longer than
        // previous is never counted as a match.
        if (tailLen <= previous.size && current.drop(k) == previous.take(tailLen)) {
            return k
        }
    }
    return current.size
}

private fun playGameEventSfx(
    event: GameEvent,
    soundEffects: SoundEffects,
    soundEnabled: Boolean,
    /** Skips the victory sound for longest road and largest army updates. */
    skipAwardVictory: Boolean,
    /** Skips the resource-gain sound for produced resources. */
    skipResourceGain: Boolean = false,
) {
    // Event types not listed below fall through to the else branch and make no sound.
    when (event) {
        is GameEvent.DiceRolled -> soundEffects.playDice(soundEnabled)
        is GameEvent.ResourcesProduced -> {
            if (!skipResourceGain) soundEffects.playResourceGain(soundEnabled)
        }
        is GameEvent.RobberMoved -> soundEffects.playRobber(soundEnabled)
        is GameEvent.GameWon -> soundEffects.playVictory(soundEnabled)
        is GameEvent.LongestRoadUpdated ->
            if (event.newOwnerId != null && !skipAwardVictory) {
                soundEffects.playVictory(soundEnabled)
            }
        is GameEvent.LargestArmyUpdated ->
            if (event.newOwnerId != null && !skipAwardVictory) {
                soundEffects.playVictory(soundEnabled)
            }
        is GameEvent.RoadBuilt -> soundEffects.playBuildRoad(soundEnabled)
        is GameEvent.SettlementBuilt -> soundEffects.playBuildSettlement(soundEnabled)
        is GameEvent.CityBuilt -> soundEffects.playBuildCity(soundEnabled)
        is GameEvent.MaritimeTradeExecuted,
        is GameEvent.DomesticTradeCompleted,
        is GameEvent.RobberDealAccepted,
            -> soundEffects.playTrade(soundEnabled)
        is GameEvent.DevCardBought,
        is GameEvent.DevCardPlayed,
            -> soundEffects.playCard(soundEnabled)
        is GameEvent.RobberDealProposed,
        is GameEvent.ResourceStolen,
        is GameEvent.PlayerDiscarded,
            -> soundEffects.playRobber(soundEnabled)
        else -> Unit
    }
}

/**
 * Returns the acting player. For deal accepted or declined that is the target, and for a steal it
 * is the thief. Events without a single actor, such as resource production, give null.
 */
private fun eventActorId(e: GameEvent): String? =
    when (e) {
        is GameEvent.DiceRolled -> e.playerId
        is GameEvent.SettlementBuilt -> e.playerId
        is GameEvent.CityBuilt -> e.playerId
        is GameEvent.RoadBuilt -> e.playerId
        is GameEvent.DevCardBought -> e.playerId
        is GameEvent.DevCardPlayed -> e.playerId
        is GameEvent.PlayerDiscarded -> e.playerId
        is GameEvent.RobberMoved -> e.playerId
        is GameEvent.RobberDealProposed -> e.fromPlayerId
        is GameEvent.RobberDealAccepted -> e.targetPlayerId
        is GameEvent.RobberDealDeclined -> e.targetPlayerId
        is GameEvent.ResourceStolen -> e.thiefId
        is GameEvent.MaritimeTradeExecuted -> e.playerId
        is GameEvent.DomesticTradeCompleted -> e.fromPlayerId
        is GameEvent.MonopolyClaimed -> e.playerId
        is GameEvent.YearOfPlentyClaimed -> e.playerId
        else -> null
    }

/**
 * Per-hex yield toasts for [rollSum], aligned with summed [payouts] and [BoardTopology] geometry.
 */
private fun buildHexPayoutPopups(
    view: PlayerGameView,
    rollSum: Int,
    payouts: Map<String, Map<ResourceType, Int>>,
    startId: Long,
): List<HexPayoutPopup> {
    if (payouts.isEmpty()) return emptyList()
    val paidByResource = mutableMapOf<ResourceType, Int>()
    for (byRes in payouts.values) {
        // Counts that are zero or negative are dropped, so a resource appears in paidByResource
        // only if some player got a positive amount.
        byRes.forEach { (r, n) -> if (n > 0) paidByResource[r] = (paidByResource[r] ?: 0) + n }
    }
    // If every count was non-positive, no popup can be built.
    if (paidByResource.isEmpty()) return emptyList()
    var nextId = startId
    val popups = mutableListOf<HexPayoutPopup>()
    for (tile in view.tiles.values) {
        // Only tiles carrying the rolled number and not under the robber can have produced
        // anything.
        if (tile.numberToken != rollSum || tile.coord == view.robberHex) continue
        val res = tile.terrain.producedResource ?: continue
        if ((paidByResource[res] ?: 0) <= 0) continue
        val total =
            BoardTopology.STANDARD.hexToVertices[tile.coord].orEmpty().sumOf { vertexId ->
                val b = view.buildings[vertexId] ?: return@sumOf 0
                // A building counts only if its owner was actually paid this resource, so
                // buildings whose owners got none add nothing to the total.
                if ((payouts[b.ownerId]?.get(res) ?: 0) <= 0) return@sumOf 0
                // A city counts 2 and a settlement 1, so one city plus one settlement on the hex
                // give amount 3.
                if (b.type == BuildingType.CITY) 2 else 1
            }
        if (total > 0) {
            popups.add(
                HexPayoutPopup(
                    id = nextId++,
                    coord = tile.coord,
                    resource = res,
                    amount = total,
                ),
            )
        }
    }
    return popups
}
