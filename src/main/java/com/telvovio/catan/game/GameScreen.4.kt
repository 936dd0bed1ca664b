/*
 * Builds the local player's dock from a PlayerGameView and a set of tap callbacks. It derives a
 * few phase flags, then draws a chip row for every resource type and, when a flag allows it, one
 * row of action buttons. The dock holds no game state of its own. Every button only calls the
 * callback it was given. Each chip reports its centre in root coordinates through
 * onResourceAnchorMeasured, so the caller can place effects over a given resource.
 */
package com.telvovio.catan.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.ui.components.ResourceCardChip
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors

/*
 * Part of the game screen's composables. This section draws the bottom dock for
 * the local player: resource chips, and the action buttons for the current phase.
 */

@Composable
private fun BottomPlayerDock(
    view: PlayerGameView,
    activeTool: ActiveBuildTool,
    isDiceRolling: Boolean = false,
    onRollDice: () -> Unit,
    onOpenBuild: () -> Unit,
    onCancelBuild: () -> Unit,
    onOpenTrade: () -> Unit,
    onOpenDevCards: () -> Unit,
    onEndTurn: () -> Unit,
    onResourceAnchorMeasured: (ResourceType, Offset) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Counts held cards plus cards bought this turn, so a card just bought still raises the count
    // and enables the buttons. For example, 2 held and 1 new give 3.
    val myTotalDevCards = view.viewerDevCards.size + view.viewerNewlyBoughtDevCards.size

    // Any of the four setup phases counts as setup whoever is acting, and setup hides the action
    // row entirely.
    val isSetupPhase =
        view.phase == TurnPhase.SETUP_ROUND_1_SETTLEMENT ||
            view.phase == TurnPhase.SETUP_ROUND_1_ROAD ||
            view.phase == TurnPhase.SETUP_ROUND_2_SETTLEMENT ||
            view.phase == TurnPhase.SETUP_ROUND_2_ROAD

    // The phase is shared by all players, so these flags also require the viewer's turn. Another
    // player's PRE_ROLL gives false here.
    val isPreRollTurn = view.isViewerTurn && view.phase == TurnPhase.PRE_ROLL
    val isMainTurn = view.isViewerTurn && view.phase == TurnPhase.MAIN_TURN
    // This is true while another player acts, or in any other non-setup phase, as long as the
    // viewer holds a card. If another player is in MAIN_TURN and the viewer holds 1 card, it is
    // true. With 0 cards it is false and no action row appears.
    val showWaitDevButton = !isPreRollTurn && !isMainTurn && !isSetupPhase && myTotalDevCards > 0

    // Only the top corners are rounded, and the fill is 95% opaque, so the board beneath shows
    // faintly.
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.95f),
        shadowElevation = 10.dp
    ) {
        // The navigation bar inset pads the whole column, which keeps the buttons above the system
        // bar, and the gold strip stays at the very top.
        Column(
            modifier = Modifier
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Elegant golden border accent on top of the bottom dock
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                CatanColors.brassGold.copy(alpha = 0.4f),
                                CatanColors.brassLight,
                                CatanColors.brassGold.copy(alpha = 0.4f)
                            )
                        )
                    )
            )

            Column(
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Every chip gets weight 1, so the chips share the row width equally whatever
                // their amounts.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chips follow the enum's declaration order. A resource missing from the map
                    // shows as 0 instead of being skipped.
                    ResourceType.entries.forEach { resource ->
                        val amount = view.viewerResources[resource] ?: 0
                        val resLabel = GameTextFormatter.resourceName(context, resource)
                        // The lambda is remembered per resource and callback, so the same instance
                        // is reused across recompositions. A new instance is built only when the
                        // callback itself changes.
                        val localAnchor = remember(resource, onResourceAnchorMeasured) {
                            { coords: LayoutCoordinates ->
                                onResourceAnchorMeasured(resource, coords.boundsInRoot().center)
                            }
                        }
                        // After layout, and whenever the chip moves, the callback gets the centre
                        // of its root bounds. A chip spanning x 100 to 180 reports x 140.
                        ResourceCardChip(
                            resource = resource,
                            amount = amount,
                            label = resLabel,
                            modifier = Modifier
                                .weight(1f)
                                .onGloballyPositioned(localAnchor)
                        )
                    }
                }

                // During setup, or while waiting with no dev cards, the dock shows only the chips.
                if (isPreRollTurn || isMainTurn || showWaitDevButton) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Roll Dice has weight 1.45 against 1.00 for the dev card button. It
                        // therefore takes about 59% of the row, since 1.45 divided by 2.45 is
                        // about 0.59.
                        if (isPreRollTurn) {
                            // Roll Dice button is large, prominent, and gold-themed
                            TactileGameButton(
                                text = stringResource(id = R.string.roll_dice),
                                onClick = onRollDice,
                                containerColor = CatanColors.goldAccent,
                                icon = Icons.Default.Casino,
                                modifier = Modifier.weight(1.45f)
                            )
                            // The label appends the formatted total. Unlike the main-turn buttons,
                            // this one ignores isDiceRolling and is disabled only at zero cards.
                            TactileGameButton(
                                text = stringResource(id = R.string.dev_cards) + " (${GameTextFormatter.num(context, myTotalDevCards)})",
                                onClick = onOpenDevCards,
                                containerColor = CatanColors.walnutLight,
                                contentColor = CatanColors.parchmentCream,
                                enabled = myTotalDevCards > 0,
                                modifier = Modifier.weight(1.00f)
                            )
                        } else if (isMainTurn) {
                            // While a build tool is active, a full-width Cancel replaces all four
                            // main-turn buttons. This prevents trading or ending the turn
                            // mid-placement.
                            if (activeTool != ActiveBuildTool.NONE) {
                                TactileGameButton(
                                    text = stringResource(id = R.string.cancel),
                                    onClick = onCancelBuild,
                                    containerColor = CatanColors.walnutLight,
                                    contentColor = CatanColors.parchmentCream,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            } else {
                                // All main-turn actions are disabled while the dice animation
                                // runs, so no action can start before the roll settles.
                                TactileGameButton(
                                    text = stringResource(id = R.string.build),
                                    onClick = onOpenBuild,
                                    containerColor = CatanColors.oceanMid,
                                    icon = Icons.Default.Construction,
                                    enabled = !isDiceRolling,
                                    modifier = Modifier.weight(1.0f)
                                )
                                TactileGameButton(
                                    text = stringResource(id = R.string.trade),
                                    onClick = onOpenTrade,
                                    containerColor = CatanColors.goldAccent,
                                    icon = Icons.Default.SwapHoriz,
                                    enabled = !isDiceRolling,
                                    modifier = Modifier.weight(1.0f)
                                )
                                // To save width, this button shows only the count and an icon. The
                                // weights here are 1.0, 1.0, 0.82 and 1.05, which sum to 3.87, so
                                // this button gets about 21% of the row.
                                TactileGameButton(
                                    text = GameTextFormatter.num(context, myTotalDevCards),
                                    onClick = onOpenDevCards,
                                    containerColor = CatanColors.walnutLight,
                                    contentColor = CatanColors.brassLight,
                                    icon = Icons.Default.AutoAwesome,
                                    enabled = !isDiceRolling && myTotalDevCards > 0,
                                    modifier = Modifier.weight(0.82f)
                                )
                                // End Turn gets the largest weight in this row, 1.05, and shares
                                // the isDiceRolling gate.
                                TactileGameButton(
                                    text = stringResource(id = R.string.end_turn),
                                    onClick = onEndTurn,
                                    containerColor = CatanColors.emeraldConfirm,
                                    enabled = !isDiceRolling,
                                    modifier = Modifier.weight(1.05f)
                                )
                            }
                        } else {
                            // Not my turn: Show only Dev Cards button for querying/viewing dev cards anytime!
                            TactileGameButton(
                                text = stringResource(id = R.string.dev_cards) + " (${GameTextFormatter.num(context, myTotalDevCards)})",
                                onClick = onOpenDevCards,
                                containerColor = CatanColors.walnutLight,
                                contentColor = CatanColors.parchmentCream,
                                icon = Icons.Default.AutoAwesome,
                                enabled = myTotalDevCards > 0,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }

            }
        }
    }
}
