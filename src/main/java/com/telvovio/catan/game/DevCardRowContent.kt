/*
 * Renders one row of a development-card list for a single card type: a bordered card image, a
 * title with the total count, the card's description and, except for victory point cards, a play
 * button. The class holds everything the row needs as constructor values and exposes it through an
 * invocable composable, so callers write DevCardRowContent(...)(). Pressing play turns the card
 * type into its GameAction, passes it to onSubmitAction, then calls onDismiss. Only canPlay
 * decides whether the button is enabled; the two counts affect only the text.
 */
package com.telvovio.catan.game

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.components.devCardDrawableRes
import com.telvovio.catan.ui.theme.CatanColors

internal class DevCardRowContent(
    private val type: DevCardType,
    private val onSubmitAction: (GameAction) -> Unit,
    private val onDismiss: () -> Unit,
    private val canPlay: Boolean,
    private val context: Context,
    private val playableCount: Int,
    private val newCount: Int,
) {
    /**
     * As an operator invoke, an instance is called like a function, and because it is composable
     * that call must happen inside a composition.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 48 by 62 dp frame; clipping before the border keeps the cropped image inside
            // the same rounded corners the border draws.
            Box(
                modifier =
                    Modifier
                        .size(48.dp, 62.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.2.dp, CatanColors.brassGold, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    painter = painterResource(devCardDrawableRes(type)),
                    contentDescription = GameTextFormatter.devCardName(context, type),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // weight(1f) gives the text column all leftover row width, which pushes the play
            // button to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The shown count sums both counts, so 1 playable plus 2 bought this turn reads "×
                // 3".
                Text(
                    "${GameTextFormatter.devCardName(context, type)} × ${GameTextFormatter.num(context, playableCount + newCount)}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    GameTextFormatter.devCardDesc(context, type),
                    style = MaterialTheme.typography.bodyMedium,
                    color = CatanColors.inkMuted,
                )
                // The note appears only when every held copy is new, e.g. newCount 1 and
                // playableCount 0; victory point cards never get it.
                if (newCount > 0 && playableCount == 0 && type != DevCardType.VICTORY_POINT) {
                    Text(
                        stringResource(R.string.bought_this_turn_note),
                        style = MaterialTheme.typography.labelSmall,
                        color = CatanColors.goldAccent,
                    )
                }
            }
            // Victory point cards get no button, so the VICTORY_POINT branch below is never
            // reached from this row.
            if (type != DevCardType.VICTORY_POINT) {
                // The action is submitted before onDismiss runs.
                TactileGameButton(
                    text = stringResource(R.string.play_card),
                    onClick = {
                        onSubmitAction(
                            when (type) {
                                DevCardType.KNIGHT -> GameAction.PlayKnight
                                DevCardType.ROAD_BUILDING -> GameAction.PlayRoadBuilding
                                DevCardType.YEAR_OF_PLENTY -> GameAction.PlayYearOfPlenty
                                DevCardType.MONOPOLY -> GameAction.PlayMonopoly
                                // The when is used as a value, so it must cover every enum
                                // constant; this branch throws IllegalStateException if reached.
                                DevCardType.VICTORY_POINT -> error("VP not playable")
                            },
                        )
                        onDismiss()
                    },
                    enabled = canPlay,
                    containerColor = CatanColors.oceanMid,
                )
            }
        }
    }
}
