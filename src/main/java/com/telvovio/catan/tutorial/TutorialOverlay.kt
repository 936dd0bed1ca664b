package com.telvovio.catan.tutorial

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.ui.components.CostPillsRow
import com.telvovio.catan.ui.theme.CatanColors

@Composable
fun TutorialCoachOverlay(
    guide: TutorialGuideState,
    onAdvance: () -> Unit,
    onSkip: () -> Unit,
    onKeepPlaying: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning before rememberSaveable drops the saved collapse flag while the guide is inactive,
    // so the overlay reopens expanded the next time it shows.
    if (!guide.isActive) return
    val context = LocalContext.current
    // rememberSaveable keeps the collapse choice across configuration changes such as rotation.
    var collapsed by rememberSaveable { mutableStateOf(false) }
    // Step index is zero-based, so index 0 reads as step 1. Both numbers go through
    // GameTextFormatter before being substituted into the string.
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
                // While collapsed, the title moves into the header and takes the remaining width
                // as one ellipsized line. Expanded, a weighted spacer pushes skip and the toggle
                // to the trailing edge instead.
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
                // Skip is offered only on unfinished steps and only while expanded.
                if (!collapsed && guide.currentStep != TutorialStep.COMPLETE) {
                    TextButton(
                        onClick = onSkip,
                        modifier = Modifier.height(26.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                    ) { Text(stringResource(R.string.tutorial_skip), color = CatanColors.parchmentCream.copy(alpha = 0.82f)) }
                }
                // The icon shows the action the tap performs: ExpandMore when collapsed,
                // ExpandLess when expanded.
                IconButton(onClick = { collapsed = !collapsed }, modifier = Modifier.size(28.dp)) {
                    Icon(
                        imageVector = if (collapsed) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
                        contentDescription = stringResource(if (collapsed) R.string.action_expand else R.string.action_collapse),
                        tint = CatanColors.parchmentCream
                    )
                }
            }
            // The body holds the advance, keep-playing and exit controls, so collapsing also hides
            // them until the card is expanded again.
            AnimatedVisibility(
                visible = !collapsed,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Title and body are each capped at two lines to keep the card short over the
                    // board.
                    Text(
                        text = stringResource(stepCopy(guide.currentStep).titleRes),
                        color = CatanColors.parchmentCream,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = stringResource(stepCopy(guide.currentStep).bodyRes),
                        color = CatanColors.parchmentCream.copy(alpha = 0.9f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium
                    )
                    TutorialControls(
                        guide = guide,
                        onAdvance = onAdvance,
                        onKeepPlaying = onKeepPlaying,
                        onExit = onExit
                    )
                }
            }
        }
    }
}

/**
 * Light card pairing a label on the left with its resource cost pills on the right; the label
 * stays on one line and is ellipsized when space runs short.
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
 * Maps each step to its title and body strings. Because this is an exhaustive when over the enum,
 * adding a TutorialStep will not compile until it gets a branch here.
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
