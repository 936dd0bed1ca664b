package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** One player's answer to a domestic trade offer. */
@Serializable
enum class TradeOfferResponse { PENDING, ACCEPTED, DECLINED }
