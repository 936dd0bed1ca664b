/*
 * Sets whether a flying card shows a specific resource or its face-down back.
 */
package com.telvovio.catan.ui.components

import com.telvovio.catan.model.ResourceType

sealed interface FlyingCardVisual {
    data class ResourceCard(val resource: ResourceType) : FlyingCardVisual
    data object FaceDownCard : FlyingCardVisual
}
