/*
 * Draws the victory card shown when a game ends, as three stacked sections: a gradient banner with
 * the winner's color disc, a scaling trophy headline and a points pill, then a thin brass divider,
 * then a subtitle and an exit button. The caller owns both Animatables and runs them, while this
 * composable only reads their current values. As a result, each animation frame redraws the
 * headline scale and updates the pill count. The composable keeps no state of its own, and leaving
 * the screen is handed back through onExit.
 */
package com.telvovio.catan.game

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors
import kotlin.math.roundToInt

/**
 * Content for the game-over victory sheet: crest banner (walnut gradient +
 * brass-ringed player-color disc + gold trophy headline + counting VP pill),
 * a brass full-width divider, and the celebratory body copy with
 * a back-to-home button.
 */
@Composable
internal fun GameOverVictoryContent(
    winnerColor: PlayerColor,
    winnerName: String,
    winnerVp: Int,
    context: Context,
    trophyScale: Animatable<Float, AnimationVector1D>,
    vpCount: Animatable<Float, AnimationVector1D>,
    onExit: () -> Unit,
) {
    // The outer column has no padding, so the banner background and the divider reach both edges
    // while the bottom section adds its own padding.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Crest banner — walnut gradient with player disc and trophy headline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(CatanColors.walnutMid, CatanColors.walnutDark),
                    ),
                )
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Per-player colored disc with brass ring.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(CatanColors.playerColor(winnerColor))
                    .border(2.dp, CatanColors.brassLight, CircleShape),
            )
            // The trophy emoji is joined to the localized title in code rather than in the string
            // resource, so every language shows it.
            Text(
                text = "🏆 ${stringResource(R.string.victory_title)}",
                style = MaterialTheme.typography.headlineMedium,
                color = CatanColors.brassLight,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.graphicsLayer {
                    // Reading the value inside the graphicsLayer block updates only the layer as
                    // the animation runs. The scale is applied around the text's center: 1 is
                    // natural size and values below 1 shrink it, for example 0.5 draws it at half
                    // width and half height.
                    scaleX = trophyScale.value
                    scaleY = trophyScale.value
                },
            )
            // The brass pill's width comes from its text plus the horizontal padding, so a longer
            // count widens it.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = CatanColors.brassGold,
            ) {
                // The Box gives the count its inner padding and centers it within the pill.
                Box(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The animated float is rounded for display, so 9.4 shows as 9 and 9.6 as 10.
                    // The pill shows the final total only once the caller's animation comes to
                    // rest on winnerVp.
                    Text(
                        text = stringResource(
                            R.string.victory_vp,
                            GameTextFormatter.num(context, vpCount.value.roundToInt()),
                        ),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                }
            }
        }

        // Brass accent divider.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(CatanColors.brassGold),
        )

        // Bottom action area with celebratory body copy.
        Column(
            modifier = Modifier.padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Unlike the pill, the subtitle uses the fixed winnerVp, so it shows the final total
            // from the first frame.
            Text(
                text = stringResource(R.string.victory_subtitle, winnerName, GameTextFormatter.num(context, winnerVp)),
                style = MaterialTheme.typography.titleMedium,
                color = CatanColors.inkDark,
                fontWeight = FontWeight.SemiBold,
            )
            // The button passes onExit straight through. The minimum height of 48dp keeps the
            // touch target large even if the text is short.
            TactileGameButton(
                text = stringResource(R.string.back_to_home),
                onClick = onExit,
                containerColor = CatanColors.goldAccent,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            )
        }
    }
}
