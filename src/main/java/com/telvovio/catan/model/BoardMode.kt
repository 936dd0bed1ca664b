/*
 * Serializable enum with exactly two board modes, which kotlinx.serialization encodes by their
 * constant names.
 */
package com.telvovio.catan.model

import kotlinx.serialization.Serializable

@Serializable
enum class BoardMode {
    BEGINNER,
    RANDOM_BALANCED,
}
