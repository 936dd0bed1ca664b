package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** An emoji reaction, mapped to its unicode emoji for display in the UI. */
@Serializable
enum class EmojiReaction(val unicode: String) {
    /**
     * Serialization stores the enum name; the unicode string is only for display.
     */
    CELEBRATE("🎉"),
    THUMBS_UP("👍"),
    LAUGH("😂"),
    THINKING("🤔"),
    SWEAT("😅"),
    ANGRY("😡"),
    CRY("😭"),
    CROWN("👑")
}
