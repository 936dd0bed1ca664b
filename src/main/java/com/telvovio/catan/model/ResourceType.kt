/*
 * Serializable enum of the five resource kinds, declared from LUMBER to ORE.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
enum class ResourceType {
    LUMBER,
    BRICK,
    WOOL,
    GRAIN,
    ORE,
}
