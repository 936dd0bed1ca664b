/*
 * Serializable record pairing a building's owner id with its settlement-or-city type.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
data class Building(
    val ownerId: String,
    val type: BuildingType,
)
