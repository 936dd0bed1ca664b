/*
 * Draws one seat row of the lobby waiting room from a SeatInfo and the lobby state handed in at
 * construction. Content() lays out a colored stripe, a round avatar, the name and a status line on
 * the left, and an optional emoji badge and kick button on the right. Reactions come from the
 * shared activeSeatEmojis map keyed by player id, and reading it during composition redraws the
 * row when an entry changes. The host's kick button calls LobbyViewModel.kickPlayer with this
 * seat's player id.
 */
package com.telvovio.catan.lobby

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.SeatInfo
import com.telvovio.catan.model.SeatType
import com.telvovio.catan.ui.components.WaitingRoomSeatEmojiBadge
import com.telvovio.catan.ui.theme.CatanColors

/**
 * seatColor paints the stripe and avatar background, while the icon tint comes from seat.color, so
 * the two inputs are independent. isHost is whether the local player hosts the lobby, unlike
 * seat.isHost.
 */
class WaitingRoomSeatContent(
    private val seatColor: Color,
    private val seat: SeatInfo,
    private val context: Context,
    private val activeSeatEmojis: SnapshotStateMap<String, PlayerEmojiReaction>,
    private val isHost: Boolean,
    private val viewModel: LobbyViewModel,
    private val state: State<LobbyUiState>,
) {
    /**
     * Kept as a field so every recomposition passes the same content lambda to the kick TextButton
     * instead of building a new one.
     */
    private val kickSeatLabelContent: @Composable RowScope.() -> Unit = @Composable {
        Text(
            stringResource(R.string.kick_seat),
            color = CatanColors.brickRed,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Returns a closure over the viewModel and seat given as arguments, not the fields, so the
     * remembered action kicks whichever seat it was created for.
     */
    private fun kickSeatAction(
        viewModel: LobbyViewModel, seat: SeatInfo
    ): () -> Unit = {
        viewModel.kickPlayer(seat.playerId)
    }

    @Composable
    fun Content() {
        // IntrinsicSize.Min sets the row height to its content's minimum height, which lets the
        // stripe's fillMaxHeight stretch to the same height as the text column.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(modifier = Modifier.width(6.dp).fillMaxHeight().background(seatColor))
            // weight(1f) gives this row all width left after the 6dp stripe, and SpaceBetween
            // pushes the identity group left and the action group right.
            Row(
                modifier = Modifier.weight(1f).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(seatColor)
                            .border(2.dp, CatanColors.brassGold, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Icon priority is host star first, then robot for bots, then person, so a
                        // host seat always shows the star.
                        Icon(
                            imageVector = if (seat.isHost) Icons.Default.Star
                            else if (seat.type == SeatType.BOT) Icons.Default.SmartToy else Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = CatanColors.playerContentColor(seat.color)
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = seat.displayName,
                            color = CatanColors.walnutDark,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Status priority is host badge, then bot label with the difficulty name
                        // in parentheses, then ready or not ready. A bot with a null difficulty is
                        // shown as MEDIUM. The color depends only on isReady, so a host or bot
                        // seat with isReady true is still drawn in green.
                        Text(
                            text = if (seat.isHost) stringResource(R.string.host_badge) else if (seat.type == SeatType.BOT) stringResource(
                                R.string.seat_bot
                            ) + " (${
                                GameTextFormatter.botDifficultyName(
                                    context,
                                    seat.botDifficulty ?: BotDifficulty.MEDIUM
                                )
                            })" else if (seat.isReady) stringResource(R.string.ready) else stringResource(
                                R.string.not_ready
                            ),
                            color = if (seat.isReady) CatanColors.emeraldConfirm else CatanColors.inkMuted,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A missing entry for this player id draws no badge. The reaction id is passed
                    // along as eventId next to the emoji.
                    activeSeatEmojis[seat.playerId]?.let { reaction ->
                        WaitingRoomSeatEmojiBadge(emoji = reaction.emoji, eventId = reaction.id)
                    }
                    // Only the host sees the kick button, and never on their own seat.
                    if (isHost && seat.playerId != state.value.localPlayerId) {
                        // The click action is remembered with viewModel and seat as keys, so it is
                        // rebuilt only when one of them changes and otherwise reused across
                        // recompositions.
                        TextButton(
                            onClick = remember(viewModel, seat) { kickSeatAction(viewModel, seat) },
                            content = kickSeatLabelContent
                        )
                    }
                }
            }
        }
    }
}
