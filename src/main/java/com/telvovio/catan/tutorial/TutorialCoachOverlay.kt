/*
 * Draws the tutorial's coach card as a Compose overlay, driven by a TutorialGuideState and four
 * callbacks supplied by the caller. TutorialCoachOverlay draws nothing while the guide is
 * inactive. Otherwise it shows a header with step progress, a skip button and a collapse toggle.
 * While the card is expanded, TutorialCoachOverlayContent adds a segmented progress bar, the
 * crossfading step text from TutorialStepContent and the buttons from TutorialControls. Titles and
 * bodies come from stepCopy, which maps each TutorialStep to a pair of string resource ids. The
 * collapsed flag is the only local state; advancing, skipping, continuing and exiting go back
 * through the callbacks, so the step itself changes outside this code.
 */
package com.telvovio.catan.tutorial

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.engine.LegalMoves
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.ui.components.CostPillsRow
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Entry point for the coach card. It reads the current step, step count, isActive and
 * canAdvanceManually from the guide, and calls each callback only from a button click.
 */
@Composable
fun TutorialCoachOverlay(
    guide: TutorialGuideState,
    onAdvance: () -> Unit,
    onSkip: () -> Unit,
    onKeepPlaying: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returns before rememberSaveable is reached, so the collapsed flag leaves composition while
    // the guide is inactive, and a card that becomes active again starts expanded.
    if (!guide.isActive) return
    val context = LocalContext.current
    // rememberSaveable keeps the collapsed or expanded choice across configuration changes such as
    // rotation.
    var collapsed by rememberSaveable { mutableStateOf(false) }
    // Progress is shown 1-based: with currentStep.index 2 and totalSteps 7, the formatter gets "3"
    // and "7" and fills them into tutorial_step_progress.
    val progress = stringResource(
        R.string.tutorial_step_progress,
        GameTextFormatter.num(context, guide.currentStep.index + 1),
        GameTextFormatter.num(context, guide.totalSteps)
    )
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.94f),
        border = BorderStroke(1.5.dp, CatanColors.brassGold),
        shadowElevation = 8.dp
    ) {
        // Padding shrinks and child spacing drops to zero when collapsed, so the card tightens to
        // roughly the header row.
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = if (collapsed) 7.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(if (collapsed) 0.dp else 7.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = CatanColors.brassGold.copy(alpha = 0.22f),
                    border = BorderStroke(1.dp, CatanColors.brassGold.copy(alpha = 0.65f))
                ) {
                    Text(
                        text = progress,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = CatanColors.parchmentCream,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // When collapsed, the step title takes the weighted middle slot on one ellipsized
                // line. When expanded, a weighted Spacer fills that slot instead and pushes the
                // buttons to the right edge.
                if (collapsed) {
                    Text(
                        text = stringResource(stepCopy(guide.currentStep).titleRes),
                        modifier = Modifier.weight(1f),
                        color = CatanColors.parchmentCream,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // Skip is hidden while collapsed and on the COMPLETE step, where TutorialControls
                // shows the home and keep-playing buttons instead.
                if (!collapsed && guide.currentStep != TutorialStep.COMPLETE) {
                    TextButton(
                        onClick = onSkip,
                        modifier = Modifier.height(26.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                    ) { Text(stringResource(R.string.tutorial_skip), color = CatanColors.parchmentCream.copy(alpha = 0.82f)) }
                }
                // Flips only the local flag. The icon and its content description are picked from
                // the same flag, so they always describe what a tap will do next.
                IconButton(onClick = { collapsed = !collapsed }, modifier = Modifier.size(28.dp)) {
                    Icon(
                        imageVector = if (collapsed) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
                        contentDescription = stringResource(if (collapsed) R.string.action_expand else R.string.action_collapse),
                        tint = CatanColors.parchmentCream
                    )
                }
            }
            // The rest of the card fades and expands in, or fades and shrinks out, as collapsed
            // changes.
            AnimatedVisibility(
                visible = !collapsed,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                // Arguments are positional and three of them share the type () -> Unit, so this
                // order must match TutorialCoachOverlayContent's parameters (onExit,
                // onKeepPlaying, onAdvance). Reordering either side swaps callbacks without a
                // compile error.
                TutorialCoachOverlayContent(guide, context, onExit, onKeepPlaying, onAdvance)
            }
        }
    }
}

/**
 * Draws one light row with a single-line label at the start and the cost pills at the end.
 * SpaceBetween holds the two apart, and the ellipsis keeps a long label from wrapping.
 */
@Composable
private fun BuildCostCoachRow(label: String, cost: Map<ResourceType, Int>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = CatanColors.parchmentCream.copy(alpha = 0.94f),
        border = BorderStroke(1.dp, CatanColors.brassGold.copy(alpha = 0.65f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                label,
                color = CatanColors.walnutDark,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            CostPillsRow(cost)
        }
    }
}

/**
 * A when expression over the enum must be exhaustive, so adding a TutorialStep will not compile
 * until it gets a title and body pair here.
 */
private fun stepCopy(step: TutorialStep): TutorialStepCopy = when (step) {
    TutorialStep.WELCOME -> TutorialStepCopy(R.string.tutorial_welcome_title, R.string.tutorial_welcome_body)
    TutorialStep.PLACE_SETTLEMENT -> TutorialStepCopy(R.string.tutorial_settlement_title, R.string.tutorial_settlement_body)
    TutorialStep.PLACE_ROAD -> TutorialStepCopy(R.string.tutorial_road_title, R.string.tutorial_road_body)
    TutorialStep.ROLL_DICE -> TutorialStepCopy(R.string.tutorial_roll_title, R.string.tutorial_roll_body)
    TutorialStep.TRADE -> TutorialStepCopy(R.string.tutorial_trade_title, R.string.tutorial_trade_body)
    TutorialStep.BUILD -> TutorialStepCopy(R.string.tutorial_build_title, R.string.tutorial_build_body)
    TutorialStep.COMPLETE -> TutorialStepCopy(R.string.tutorial_complete_title, R.string.tutorial_complete_body)
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside AnimatedVisibility
 * content, as TutorialCoachOverlay does.
 */
@Composable
private fun AnimatedVisibilityScope.TutorialCoachOverlayContent(
    state: TutorialGuideState,
    context: Context,
    onExit: () -> Unit,
    onKeepPlaying: () -> Unit,
    onAdvance: () -> Unit
) {
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Progress segments, filled up to and including the current step
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Draws one equal-weight segment per step and fills every segment whose index
                    // is at or below the current one. With totalSteps 7 and currentStep.index 2,
                    // segments 0 to 2 are bright and 3 to 6 are dim.
                    repeat(state.totalSteps) { index ->
                        val active = index <= state.currentStep.index
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(
                                    if (active) CatanColors.brassLight
                                    else CatanColors.walnutLight.copy(alpha = 0.7f)
                                )
                        )
                    }
                }

                // Crossfades whenever currentStep changes. The lambda's step is the state being
                // drawn, which is the outgoing step during the fade, so the old text stays correct
                // until it disappears.
                AnimatedContent(
                    targetState = state.currentStep,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "tutorialStepCopy"
                ) { step ->
                    TutorialStepContent(this, step, context)
                }

                // Buttons sit outside AnimatedContent, so they switch at once while the text above
                // them crossfades.
                TutorialControls(state, onAdvance, onKeepPlaying, onExit)
            }
}

/**
 * The coach card's buttons: Back to home and Keep playing on the last step, otherwise Next while the
 * step can be advanced by hand.
 */
@Composable
private fun TutorialControls(
    guide: TutorialGuideState,
    onAdvance: () -> Unit,
    onKeepPlaying: () -> Unit,
    onExit: () -> Unit
) {
    // COMPLETE is checked first, so canAdvanceManually does not matter on that step. On any other
    // step where manual advance is not allowed, no buttons are shown and the step must change
    // through the caller.
    if (guide.currentStep == TutorialStep.COMPLETE) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TactileGameButton(
                text = stringResource(R.string.back_to_home),
                onClick = onExit,
                containerColor = CatanColors.walnutLight,
                contentColor = CatanColors.parchmentCream,
                icon = Icons.Default.Home,
                modifier = Modifier.weight(1f)
            )
            // The weights 1 and 1.15 split the row so Keep playing takes about 53 percent of the
            // width (1.15 / 2.15) and Back to home the rest.
            TactileGameButton(
                text = stringResource(R.string.tutorial_keep_playing),
                onClick = onKeepPlaying,
                containerColor = CatanColors.emeraldConfirm,
                icon = Icons.Default.PlayArrow,
                modifier = Modifier.weight(1.15f)
            )
        }
    } else if (guide.canAdvanceManually) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Next is aligned to the end of the row and is at least 104dp wide, so short
            // translations still give a usable target.
            TactileGameButton(
                text = stringResource(R.string.tutorial_next),
                onClick = onAdvance,
                containerColor = CatanColors.goldAccent,
                icon = Icons.AutoMirrored.Filled.ArrowForward,
                modifier = Modifier.widthIn(min = 104.dp)
            )
        }
    }
}

/**
 * Builds its text from the step it is given rather than from the guide, which is what lets
 * AnimatedContent draw both the old and new step during a transition.
 */
@Composable
private fun TutorialStepContent(
    animatedContentScope: AnimatedContentScope,
    step: TutorialStep,
    context: Context
) {
    val copy = stepCopy(step)
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(copy.titleRes),
            style = MaterialTheme.typography.titleSmall,
            color = CatanColors.brassLight,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = stringResource(copy.bodyRes),
            style = MaterialTheme.typography.bodySmall,
            color = CatanColors.parchmentCream.copy(alpha = 0.94f)
        )
        // Extra content only for the welcome and build steps
        when (step) {
            // On the welcome step, shows a row of equal-width tiles, one per ResourceType entry in
            // declaration order.
            TutorialStep.WELCOME -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                ResourceType.entries.forEach { res ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        color = CatanColors.walnutMid,
                        border = BorderStroke(
                            1.dp,
                            CatanColors.brassGold.copy(alpha = 0.45f)
                        )
                    ) {
                        ResourceLabel(res, context)
                    }
                }
            }
            // On the build step, shows the road and settlement costs read from LegalMoves
            // constants, so the card shows the same costs that LegalMoves holds.
            TutorialStep.BUILD -> Column(
                modifier = Modifier.padding(top = 2.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                BuildCostCoachRow(
                    stringResource(R.string.road),
                    LegalMoves.ROAD_COST
                )
                BuildCostCoachRow(
                    stringResource(R.string.settlement),
                    LegalMoves.SETTLEMENT_COST
                )
            }
            else -> Unit
        }
    }
}

/** One resource's colour and name, for the welcome step's resource row. */
@Composable
private fun ResourceLabel(res: ResourceType, context: Context) {
    // Centres a 12dp circle in the resource's colour above its localized name. The name is held to
    // one line so narrow tiles truncate it instead of growing taller.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(CatanColors.resourceColor(res)))
        Text(
            GameTextFormatter.resourceName(context, res),
            color = CatanColors.parchmentCream,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Holds the pair of string resource ids that stepCopy returns. Both are plain Ints and are
 * resolved with stringResource when the card is drawn.
 */
private data class TutorialStepCopy(
    val titleRes: Int,
    val bodyRes: Int,
)
