/*
 * Shows each incoming reaction on its player's seat through a shared snapshot map, then clears it
 * after a delay in a separate coroutine. A newer reaction for the same player overwrites the entry
 * and outlives the older one's timer.
 */
package com.telvovio.catan.lobby

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telvovio.catan.model.PlayerEmojiReaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class EmojiReactionCollector(
    private val activeSeatEmojis: SnapshotStateMap<String, PlayerEmojiReaction>,
    private val scope: CoroutineScope,
) : FlowCollector<PlayerEmojiReaction> {
    override suspend fun emit(value: PlayerEmojiReaction) {
        activeSeatEmojis[value.playerId] = value
        // Launched in the scope rather than delayed inline, so emit returns at once and the next
        // reaction is not held back for 2.4 seconds.
        scope.launch {
            delay(2_400)
            // Only clear the seat if no newer reaction has replaced this one meanwhile.
            if (activeSeatEmojis[value.playerId]?.id == value.id) {
                activeSeatEmojis.remove(value.playerId)
            }
        }
    }
}
