/*
 * Defines the closed set of client-to-server WebSocket payloads as serializable subtypes of one
 * sealed interface, so kotlinx.serialization can encode and decode them polymorphically, recording
 * which concrete subtype each payload is.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * All messages a client can send to the server over the WebSocket connection.
 */
@Serializable
sealed interface ClientWsMessage {
    @Serializable
    data class SelectColor(val color: PlayerColor) : ClientWsMessage

    @Serializable
    data class SetReady(val ready: Boolean) : ClientWsMessage

    @Serializable
    data object LeaveTable : ClientWsMessage

    @Serializable
    data object StartGame : ClientWsMessage

    /**
     * A payload that omits difficulty still decodes, taking MEDIUM.
     */
    @Serializable
    data class AddBot(
        val difficulty: BotDifficulty = BotDifficulty.MEDIUM
    ) : ClientWsMessage

    @Serializable
    data class RemoveSeat(val seatIndex: Int) : ClientWsMessage

    @Serializable
    data class SubmitGameAction(
        val clientActionId: String,
        val expectedVersion: Long,
        val action: GameAction
    ) : ClientWsMessage

    @Serializable
    data object RequestSync : ClientWsMessage

    /**
     * isListed defaults to null, so payloads without it still decode.
     */
    @Serializable
    data class UpdateTableConfig(
        val config: TableConfig,
        val isListed: Boolean? = null
    ) : ClientWsMessage

    /**
     * The nullable type lets null be sent as a value distinct from any string.
     */
    @Serializable
    data class UpdatePasscode(val newPasscode: String?) : ClientWsMessage

    @Serializable data class SendEmoji(val emoji: EmojiReaction) : ClientWsMessage
}
