package com.telvovio.catan.game

import androidx.compose.runtime.Composer
import com.telvovio.catan.audio.SoundEffects
import kotlinx.coroutines.flow.StateFlow

// Restart lambda: re-runs the captured call with the composer it is handed.
internal class GameScreenKtExternalSyntheticLambda9(private val viewModel: GameViewModel, private val soundEffects: SoundEffects, private val firstFlag: Boolean, private val secondFlag: Boolean, private val onFirstAction: () -> Unit, private val thirdFlag: Boolean, private val onSecondAction: () -> Unit, private val stateFlow: StateFlow<*>, private val onThirdAction: () -> Unit, private val onFourthAction: () -> Unit, private val onFifthAction: () -> Unit, private val onSixthAction: () -> Unit, private val changed: Int, private val changedExtra: Int, private val defaults: Int) : Function2<Composer, Int, Unit> {
    /**
     * Passes every captured value through unchanged. Only the composer and flags differ per run,
     * while changed, changedExtra and defaults stay as captured.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return gameScreenSyntheticLambda9(viewModel, soundEffects, firstFlag, secondFlag, onFirstAction, thirdFlag, onSecondAction, stateFlow, onThirdAction, onFourthAction, onFifthAction, onSixthAction, changed, changedExtra, defaults, composer, flags)
    }
}
