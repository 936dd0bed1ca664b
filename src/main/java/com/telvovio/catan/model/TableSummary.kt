package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** One table as the table list shows it. */
@Serializable
data class TableSummary(
    val tableId: String,
    val tableCode: String,
    val name: String,
    val hostName: String,
    val hasPasscode: Boolean,
    val config: TableConfig,
    val status: TableStatus = TableStatus.WAITING,
    val seatedCount: Int = 0,
)
