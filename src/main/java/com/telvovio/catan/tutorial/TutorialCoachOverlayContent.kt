package com.telvovio.catan.tutorial

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvovio.catan.R
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Draws the tutorial coach card: a step progress bar, the current step's title and body, then
 * either the completion buttons or a Next button.
 */
@Composable
internal fun AnimatedVisibilityScope.TutorialCoachOverlayContent(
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
                    // One segment per step. Segments up to and including the current index are
                    // lit. For example, with 5 steps at index 2, three are brass and two are
                    // dimmed. An index at or past totalSteps lights every segment.
                    repeat(state.totalSteps) { index ->
                        val active = index <= state.currentStep.index
                        // Equal weights share the row width evenly after the 4.dp gaps.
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

                // Uses the lambda's step rather than state.currentStep so the outgoing copy keeps
                // its old text while it fades out.
                AnimatedContent(
                    targetState = state.currentStep,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "tutorialStepCopy"
                ) { step ->
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = context.getString(step.titleRes),
                            color = CatanColors.parchmentCream,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = context.getString(step.bodyRes),
                            color = CatanColors.walnutLight,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // COMPLETE is checked first, so the finish buttons replace Next even when
                // canAdvanceManually is true. If neither branch applies, no button row is drawn.
                if (state.currentStep == TutorialStep.COMPLETE) {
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
                        // The 1.15 weight gives Keep playing about 53% of the shared width (1.15 /
                        // 2.15), and Back to home gets the rest.
                        TactileGameButton(
                            text = stringResource(R.string.tutorial_keep_playing),
                            onClick = onKeepPlaying,
                            containerColor = CatanColors.emeraldConfirm,
                            icon = Icons.Default.PlayArrow,
                            modifier = Modifier.weight(1.15f)
                        )
                    }
                } else if (state.canAdvanceManually) {
                    // Arrangement.End follows layout direction, so Next sits at the trailing edge
                    // in both LTR and RTL.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The 104.dp minimum keeps Next from shrinking below that width.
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
}
