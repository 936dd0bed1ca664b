/*
 * Pairs an emoji reaction with its sender's name and color, and flags whether the viewer sent it.
 */
package com.telvovio.catan.ui.components

import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerEmojiReaction

data class ActiveEmojiReaction(
    val reaction: PlayerEmojiReaction,
    val senderName: String,
    val senderColor: PlayerColor,
    val isFromViewer: Boolean,
)
