package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/**
 * The answer to creating or joining a table: the table and the ticket that opens its WebSocket.
 * The same ticket may connect again for as long as the player keeps the seat.
 */
@Serializable
data class TableEntryResponse(
    val table: TableDetail,
    val wsTicket: String
)
