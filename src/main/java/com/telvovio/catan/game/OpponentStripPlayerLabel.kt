/*
 * Draws one player's compact label: a colour dot beside the name, a line with victory points and
 * resource count, and award card icons only when the player holds an award. All inputs are fixed
 * when the object is built, and it is drawn by calling the instance itself inside composition, so
 * new data needs a new instance. The active flag switches both the name colour and the score
 * colour.
 */
package com.telvovio.catan.game

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.ui.components.MiniAwardCardIcon
import com.telvovio.catan.ui.components.SpecialAwardType
import com.telvovio.catan.ui.theme.CatanColors

/**
 * The points shown come from vpDisplay, not from player, so the caller decides which total appears
 * here.
 */
class OpponentStripPlayerLabel(
    private val context: Context,
    private val vpDisplay: Int,
    private val player: PublicPlayerInfo,
    private val isActive: Boolean
) {
    /**
     * As an invoke operator, a caller draws the label by writing label() inside a composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The clip comes before background, so the player colour fills only the 10dp
                // circle, and the thin dark border traces the same circle.
                Box(
                    modifier =
                        Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(CatanColors.playerColor(player.color))
                            .border(1.dp, CatanColors.walnutDark, CircleShape)
                )
                // A long name stays on one line and is cut with an ellipsis rather than widening
                // the column.
                Text(
                    player.displayName,
                    color =
                        if (isActive) CatanColors.walnutDark else CatanColors.parchmentCream,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Both numbers go through GameTextFormatter.num with the context, so with 7 points and
            // 5 resources the line reads "7 ★ · 5".
            Text(
                "${GameTextFormatter.num(context, vpDisplay)} ★ · ${GameTextFormatter.num(context, player.resourceCount)}",
                color = if (isActive) CatanColors.goldAccent else CatanColors.brassLight,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
            // The spacer and row are left out when neither award is held, so the label stays two
            // lines tall.
            if (player.hasLongestRoad || player.hasLargestArmy) {
                Spacer(Modifier.height(2.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // With both awards, two icons sit side by side, longest road first, 4dp apart.
                    if (player.hasLongestRoad) {
                        MiniAwardCardIcon(type = SpecialAwardType.LONGEST_ROAD)
                    }
                    if (player.hasLargestArmy) {
                        MiniAwardCardIcon(type = SpecialAwardType.LARGEST_ARMY)
                    }
                }
            }
        }
    }
}
