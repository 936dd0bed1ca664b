/*
 * Enumerates harbor kinds, each paired with the single resource it is tied to, or null when tied
 * to none.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
enum class HarborType(val specificResource: ResourceType?) {
    /**
     * Only this entry has a null resource.
     */
    GENERIC_3_TO_1(null),
    LUMBER_2_TO_1(ResourceType.LUMBER),
    BRICK_2_TO_1(ResourceType.BRICK),
    WOOL_2_TO_1(ResourceType.WOOL),
    GRAIN_2_TO_1(ResourceType.GRAIN),
    ORE_2_TO_1(ResourceType.ORE)
}
