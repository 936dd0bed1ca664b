/*
 * Draws the waiting-room color picker: a title, then one circular swatch per PlayerColor entry,
 * and tapping an enabled swatch sends a SelectColor message through LobbyViewModel. The caller
 * supplies the current seat and the set of taken colors as constructor values, and invoke() reads
 * them on every composition. The seat's own color gets a thick gold border and a check mark, while
 * colors held by other seats are faded. Tapping changes no local state, so the highlight moves
 * only when the caller passes a new mySeat and takenColors.
 */
package com.telvovio.catan.lobby

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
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
import com.telvovio.catan.model.ClientWsMessage
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.SeatInfo
import com.telvovio.catan.ui.theme.CatanColors

/**
 * A null mySeat makes isMine false for every color, so no swatch gets the check and every color in
 * takenColors is dimmed.
 */
internal class WaitingRoomColorPickerContent(
    private val mySeat: SeatInfo?,
    private val takenColors: Set<PlayerColor>,
    private val viewModel: LobbyViewModel,
) {
    /**
     * As an operator, invoke lets a caller compose the picker by calling the instance directly, as
     * in picker().
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.choose_color),
                style = MaterialTheme.typography.titleSmall,
                color = CatanColors.walnutDark,
                fontWeight = FontWeight.Bold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Swatches follow the enum's declaration order.
                for (color in PlayerColor.entries) {
                    val isMine = mySeat?.color == color
                    // Colors held by other seats are dimmed and cannot be picked
                    val isTakenByOther = takenColors.contains(color) && !isMine
                    // clip comes before background, so the fill and the click ripple are circular.
                    // For example, a color held by another seat draws at alpha 0.25 with the thin
                    // 1.2dp dark border.
                    Box(
                        modifier =
                            Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(
                                    color = CatanColors.playerColor(color).copy(alpha = if (isTakenByOther) 0.25f else 1f),
                                ).border(
                                    width = if (isMine) 2.5.dp else 1.2.dp,
                                    color = if (isMine) CatanColors.brassGold else CatanColors.walnutDark,
                                    shape = CircleShape,
                                ).clickable(enabled = !isTakenByOther) {
                                    // The player's own color stays enabled, so tapping it sends
                                    // SelectColor again for the color already held.
                                    viewModel.sendLobbyMessage(ClientWsMessage.SelectColor(color))
                                },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check is tinted with playerContentColor so that it contrasts with
                        // that color's fill.
                        if (isMine) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = CatanColors.playerContentColor(color),
                            )
                        }
                    }
                }
            }
        }
    }
}
