/*
 * Turns a player's game view and the selected build tool into a one-line localized status label
 * and shows it in a gold-bordered pill. The label is chosen first and then becomes the
 * AnimatedContent target, so any change in its text, including a new name or count, replays the
 * slide-and-fade transition.
 */
package com.telvovio.catan.game

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.ui.theme.CatanColors
import androidx.compose.foundation.shape.RoundedCornerShape

// The phase pill: a bordered surface that shows the current turn phase as an animated label.
@Composable
private fun PhasePill(
    view: PlayerGameView,
    activeTool: ActiveBuildTool,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The active player is found by matching ids. If none matches, the name becomes an empty
    // string, so name-based labels still format rather than fail.
    val active = view.players.firstOrNull { it.id == view.activePlayerId }
    val activeName = active?.displayName ?: ""
    // User-visible phase label, resolved through the active locale.
    val label = when {
        // The branches are tested in order, so a selected build tool overrides every phase label,
        // including setup and game over.
        activeTool != ActiveBuildTool.NONE -> stringResource(R.string.select_on_board)
        // Both setup rounds share one label, so the round number is never shown.
        view.phase == TurnPhase.SETUP_ROUND_1_SETTLEMENT ||
            view.phase == TurnPhase.SETUP_ROUND_2_SETTLEMENT ->
            stringResource(R.string.phase_setup_settlement)

        view.phase == TurnPhase.SETUP_ROUND_1_ROAD ||
            view.phase == TurnPhase.SETUP_ROUND_2_ROAD ->
            stringResource(R.string.phase_setup_road)

        view.phase == TurnPhase.PRE_ROLL -> stringResource(R.string.phase_pre_roll, activeName)
        // The count is the number of players still owing a discard, formatted through
        // GameTextFormatter.num with the current context. For example, two pending ids give a
        // formatted 2.
        view.phase == TurnPhase.ROBBER_DISCARD -> stringResource(
            R.string.phase_discard,
            GameTextFormatter.num(context, view.pendingDiscardPlayerIds.size),
        )

        view.phase == TurnPhase.ROBBER_MOVE -> stringResource(R.string.phase_robber_move)
        view.phase == TurnPhase.ROBBER_STEAL -> stringResource(R.string.phase_robber_steal)
        // The placeholder shows how many road placements are left, taken from
        // roadBuildingRemaining.
        view.phase == TurnPhase.ROAD_BUILDING_PLACEMENT -> stringResource(
            R.string.phase_road_building,
            GameTextFormatter.num(context, view.roadBuildingRemaining),
        )

        view.phase == TurnPhase.YEAR_OF_PLENTY_SELECT -> stringResource(R.string.phase_yop)
        view.phase == TurnPhase.MONOPOLY_SELECT -> stringResource(R.string.phase_monopoly)
        // This branch uses the active player's name. Any phase not matched above falls through to
        // the main-turn label.
        view.phase == TurnPhase.GAME_OVER -> stringResource(R.string.phase_game_over, activeName)
        else -> stringResource(R.string.phase_main_turn, activeName)
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.88f),
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, CatanColors.brassGold),
    ) {
        AnimatedContent(
            targetState = label,
            transitionSpec = {
                fadeIn(animationSpec = tween(200)) +
                    slideInVertically(initialOffsetY = { it / 4 * -1 }) togetherWith
                    fadeOut(animationSpec = tween(150)) +
                    slideOutVertically(targetOffsetY = { it / 4 })
            },
            label = "phasePillLabel",
        ) { animatedLabel ->
            Text(
                animatedLabel,
                modifier = Modifier.padding(
                    horizontal = CatanSpace.itemGap,
                    vertical = CatanSpace.small,
                ),
                style = CatanType.Caption,
            )
        }
    }
}
