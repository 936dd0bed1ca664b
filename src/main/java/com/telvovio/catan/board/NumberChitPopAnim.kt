package com.telvovio.catan.board

// NumberChitPopAnim — pop on number chits matching the rolled number
data class NumberChitPopAnim(
    val id: Long,
    val rolledNumber: Int,
)
