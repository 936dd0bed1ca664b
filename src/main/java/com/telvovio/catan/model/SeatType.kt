/*
 * Serializable two-value enum telling whether a seat holds a human or a bot.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
enum class SeatType { HUMAN, BOT }
