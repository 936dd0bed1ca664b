package com.telvovio.catan.game

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.telvovio.catan.model.PlayerGameView

// Restart lambda: re-runs the captured call with the composer it is handed.
internal class GameScreenKtExternalSyntheticLambda17(private val view: PlayerGameView, private val activeTool: ActiveBuildTool, private val flag: Boolean, private val onFirstAction: () -> Unit, private val onSecondAction: () -> Unit, private val onThirdAction: () -> Unit, private val onFourthAction: () -> Unit, private val onFifthAction: () -> Unit, private val onSixthAction: () -> Unit, private val content: (Composer, Int) -> Unit, private val modifier: Modifier, private val changed: Int, private val changedExtra: Int, private val defaults: Int) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the captured view, tool, callbacks, content and modifier as they stand. Only the
     * composer and flags vary between runs, while changed, changedExtra and defaults stay fixed.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return gameScreenSyntheticLambda17(view, activeTool, flag, onFirstAction, onSecondAction, onThirdAction, onFourthAction, onFifthAction, onSixthAction, content, modifier, changed, changedExtra, defaults, composer, flags)
    }
}
