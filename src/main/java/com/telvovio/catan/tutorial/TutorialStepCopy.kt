package com.telvovio.catan.tutorial

/**
 * Holds resource ids for title and body, not text; file-private.
 */
private data class TutorialStepCopy(
    val titleRes: Int,
    val bodyRes: Int,
)
