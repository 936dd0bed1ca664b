/*
 * Renders the solo setup controls inside a caller's column: two cards pick the player count, two
 * cards pick the board mode, and two toggle rows switch the friendly robber and robber deals.
 * Every value lives in a state holder the caller owns. This code reads each holder to mark the
 * current choice and writes it from click handlers, so any screen reading the same holders
 * recomposes with the new choice.
 */
package com.telvovio.catan.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight

import com.telvovio.catan.R
import com.telvovio.catan.model.BoardMode
import com.telvovio.catan.ui.components.TabletopOptionCard
import com.telvovio.catan.ui.components.TabletopToggleRow
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Declared on ColumnScope so its two sections and two toggle rows are emitted straight into the
 * caller's column in this order, and the caller's arrangement spaces them.
 */
@Composable
fun ColumnScope.SoloSetupSectionContent(
    playerCount: MutableIntState,
    boardMode: MutableState<BoardMode>,
    friendlyRobber: MutableState<Boolean>,
    robberDealsEnabled: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.player_count),
            color = CatanColors.inkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            TabletopOptionCard(
                title = stringResource(R.string.players_3),
                icon = Icons.Default.Groups,
                selected = playerCount.intValue == 3,
                onClick = remember { { playerCount.intValue = 3 } },
                modifier = Modifier.weight(1f),
            )
            TabletopOptionCard(
                title = stringResource(R.string.players_4),
                icon = Icons.Default.Groups,
                selected = playerCount.intValue == 4,
                onClick = remember { { playerCount.intValue = 4 } },
                modifier = Modifier.weight(1f),
            )
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.board_layout),
            color = CatanColors.inkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        // IntrinsicSize.Max sizes the row to the tallest card's content, and fillMaxHeight on each
        // card stretches it to that height, so cards whose descriptions wrap to different line
        // counts still line up. The player-count row has no description text and skips this.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            TabletopOptionCard(
                title = stringResource(R.string.board_random),
                icon = Icons.Default.AutoAwesome,
                selected = boardMode.value == BoardMode.RANDOM_BALANCED,
                onClick = remember { { boardMode.value = BoardMode.RANDOM_BALANCED } },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                description = stringResource(R.string.board_random_desc)
            )
            TabletopOptionCard(
                title = stringResource(R.string.board_beginner),
                icon = Icons.Default.Map,
                selected = boardMode.value == BoardMode.BEGINNER,
                onClick = remember { { boardMode.value = BoardMode.BEGINNER } },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                description = stringResource(R.string.board_beginner_desc)
            )
        }
    }

    TabletopToggleRow(
        label = stringResource(R.string.friendly_robber),
        icon = Icons.Default.Shield,
        checked = friendlyRobber.value,
        onCheckedChange = remember { { checked: Boolean -> friendlyRobber.value = checked } },
        description = stringResource(R.string.friendly_robber_desc),
    )
    // Robber deals is stored independently of the friendly robber setting; nothing here links the
    // two toggles or disables one when the other changes.
    TabletopToggleRow(
        label = stringResource(R.string.robber_deals),
        icon = Icons.Default.Handshake,
        checked = robberDealsEnabled.value,
        onCheckedChange = remember { { checked: Boolean -> robberDealsEnabled.value = checked } },
        description = stringResource(R.string.robber_deals_desc),
    )
}
