/*
 * Watches the tutorial guide's current step and records the tutorial as completed once that step
 * reaches COMPLETE.
 */
package com.telvovio.catan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.telvovio.catan.tutorial.TutorialGuideState
import com.telvovio.catan.tutorial.TutorialStep

@Composable
internal fun CompleteTutorialIfDone(
    activity: MainActivity,
    tutorialGuide: State<TutorialGuideState>
) {
    // Keyed on the step, so the check reruns only when the step changes rather than on every
    // recomposition.
    LaunchedEffect(tutorialGuide.value.currentStep) {
        if (tutorialGuide.value.currentStep == TutorialStep.COMPLETE) {
            completeTutorial(activity)
        }
    }
}
