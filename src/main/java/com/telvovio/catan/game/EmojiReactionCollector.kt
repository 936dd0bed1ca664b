/*
 * Turns each incoming player emoji reaction into an on-screen entry by looking up the sender in
 * the current game view, adds it to a shared list, plays a click sound, and schedules its removal
 * in the given scope.
 */
package com.telvovio.catan.game

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvovio.catan.audio.SoundEffects
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.ui.components.ActiveEmojiReaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class EmojiReactionCollector(
    private val soundEffects: SoundEffects,
    private val soundEnabled: Boolean,
    private val scope: CoroutineScope,
    private val uiState: State<GameUiState>,
    private val activeEmojiReactions: MutableState<List<ActiveEmojiReaction>>,
) : FlowCollector<PlayerEmojiReaction> {
    override suspend fun emit(value: PlayerEmojiReaction) {
        val currentView = uiState.value.view
        // If the view is null or no player has this id, sender is null, so the name becomes empty
        // and the color falls back to RED.
        val sender = currentView?.players?.firstOrNull { it.id == value.playerId }
        val active = ActiveEmojiReaction(
            reaction = value,
            senderName = sender?.displayName.orEmpty(),
            senderColor = sender?.color ?: PlayerColor.RED,
            isFromViewer = (value.playerId == currentView?.viewerPlayerId),
        )
        // Only the 8 most recent reactions are kept on screen.
        activeEmojiReactions.value = (activeEmojiReactions.value + active).takeLast(8)
        soundEffects.playUiClick(soundEnabled)
        // Launching keeps emit from suspending for the display time, so later reactions are shown
        // without waiting.
        scope.launch {
            // Hide the reaction again after it has been shown for a while.
            delay(2_500)
            // The list is re-read at removal time, so entries added meanwhile survive; an entry
            // already dropped by the cap of eight is simply not found.
            activeEmojiReactions.value = activeEmojiReactions.value.filterNot { it.reaction.id == value.id }
        }
    }
}
