/*
 * Result of a reduce step: either the new state together with the events it produced, or an error
 * code.
 */
package com.telvovio.catan.engine

import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.GameState

sealed interface ReduceResult {
    data class Success(val newState: GameState, val events: List<GameEvent>) : ReduceResult
    data class Invalid(val error: ErrorCode) : ReduceResult
}
