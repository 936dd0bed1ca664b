package com.telvovio.catan.ui.components

/**
 * A dice roll identified by [id], carrying the values of both dice.
 */
data class DiceTossEvent(val id: Long, val die1: Int, val die2: Int)
