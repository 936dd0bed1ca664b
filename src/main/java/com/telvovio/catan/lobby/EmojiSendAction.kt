package com.telvovio.catan.lobby

import com.telvovio.catan.model.EmojiReaction

/**
 * A Function0, so it can be passed wherever an onClick lambda is expected.
 */
internal class EmojiSendAction(
    private val viewModel: LobbyViewModel,
    private val emoji: EmojiReaction,
) : Function0<Unit> {
    /**
     * Each call sends one emoji.
     */
    override fun invoke() {
        viewModel.sendEmoji(emoji)
    }
}
