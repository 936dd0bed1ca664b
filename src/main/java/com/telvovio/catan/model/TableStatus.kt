/*
 * Serializable set of states a table can report: waiting, in game or finished.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
enum class TableStatus {
    WAITING,
    IN_GAME,
    FINISHED
}
