package com.telvovio.catan.model

import kotlinx.serialization.Serializable

/** A land hex kind and the resource it produces (the desert produces none). */
@Serializable
enum class TerrainType(val producedResource: ResourceType?) {
    FOREST(ResourceType.LUMBER),
    HILLS(ResourceType.BRICK),
    PASTURE(ResourceType.WOOL),
    FIELDS(ResourceType.GRAIN),
    MOUNTAINS(ResourceType.ORE),
    DESERT(null),
}
