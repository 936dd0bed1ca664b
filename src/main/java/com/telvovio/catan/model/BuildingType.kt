/*
 * Serializable enum listing the two building kinds, settlement and city.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
enum class BuildingType { SETTLEMENT, CITY }
