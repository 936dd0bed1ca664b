/*
 * Holds tutorial progress; the step total defaults to the number of TutorialStep entries.
 */
package com.telvovio.catan.tutorial

data class TutorialGuideState(
    val currentStep: TutorialStep,
    val totalSteps: Int = TutorialStep.entries.size,
    val isActive: Boolean = true,
    val canAdvanceManually: Boolean = false,
)
