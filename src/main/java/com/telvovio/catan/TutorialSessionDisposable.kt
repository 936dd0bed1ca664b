/*
 * Closes a tutorial game session when the Compose effect that returns this result is disposed.
 */
package com.telvovio.catan

import androidx.compose.runtime.DisposableEffectResult
import com.telvovio.catan.tutorial.TutorialGameSession

class TutorialSessionDisposable(
    private val tutorialSession: TutorialGameSession
) : DisposableEffectResult {
    override fun dispose() {
        tutorialSession.close()
    }
}
