/*
 * Serializable pairing of a table's summary with the information for its seats.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class TableDetail(
    val summary: TableSummary,
    val seats: List<SeatInfo>
)
