/*
 * Builds a composable lambda that lays out one player's public details in a padded row. A color
 * dot and the name sit on the left, and the card count sits on the right because the outer row
 * uses SpaceBetween. The caller's Context is used only to format the count, while the string
 * resource is resolved inside the lambda when it is composed.
 */
package com.telvovio.catan.game

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.ui.theme.CatanColors

// Content for one player to choose: color dot, name and card count.
internal fun playerChoiceContent(
    context: Context,
    playerInfo: PublicPlayerInfo
): @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Grouping the dot and the name in an inner row makes them one left-hand item, so
        // SpaceBetween pushes only the count to the far end.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Clipping before the background keeps the fill circular, and the border uses the same
            // CircleShape so the outline matches the dot.
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(CatanColors.playerColor(playerInfo.color))
                    .border(1.dp, CatanColors.walnutDark, CircleShape)
            )
            Text(
                text = playerInfo.displayName,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The count goes through GameTextFormatter.num with the caller's Context before it is
        // inserted into the cards_count string.
        Text(
            text = stringResource(
                R.string.cards_count,
                GameTextFormatter.num(context, playerInfo.resourceCount)
            )
        )
    }
}
