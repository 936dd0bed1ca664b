/*
 * Renders the create-table settings as sibling sections inside the caller's Column: player count,
 * board layout, turn timer, and two robber switches. The caller owns every value through the
 * MutableState and MutableIntState holders it passes in. Each control reads its holder to show the
 * current choice and writes the new choice straight back, so changes reach the caller on the next
 * recomposition. Nothing here checks, combines or submits the choices; the caller reads the
 * holders when it needs them.
 */
package com.telvovio.catan.lobby

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.model.BoardMode
import com.telvovio.catan.ui.components.TabletopOptionCard
import com.telvovio.catan.ui.components.TabletopToggleRow
import com.telvovio.catan.ui.theme.CatanColors

/**
 * The ColumnScope receiver means this must be called from inside a Column, and the five blocks
 * below become direct children of it, so the gap between sections comes from the caller's own
 * arrangement. The parameters are state holders rather than plain values, which is what lets the
 * click handlers update the caller.
 */
@Composable
fun ColumnScope.CreateTableOptionsContent(
    maxPlayers: MutableIntState,
    boardMode: MutableState<BoardMode>,
    context: Context,
    timerSeconds: MutableIntState,
    friendlyRobber: MutableState<Boolean>,
    robberDealsEnabled: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = stringResource(R.string.player_count),
            color = CatanColors.inkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        // Both cards take weight 1f and split the width evenly. A card shows as selected only when
        // maxPlayers holds exactly its number. A value such as 2 or 0 highlights neither card
        // until one is clicked. Clicking the card that is already selected writes the same value
        // again.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TabletopOptionCard(
                title = stringResource(R.string.players_3),
                icon = Icons.Filled.Groups,
                selected = maxPlayers.intValue == 3,
                onClick = { maxPlayers.intValue = 3 },
                modifier = Modifier.weight(1f),
            )
            TabletopOptionCard(
                title = stringResource(R.string.players_4),
                icon = Icons.Filled.Groups,
                selected = maxPlayers.intValue == 4,
                onClick = { maxPlayers.intValue = 4 },
                modifier = Modifier.weight(1f),
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = stringResource(R.string.board_layout),
            color = CatanColors.inkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        // IntrinsicSize.Max sizes the row to the tallest card's intrinsic height. The
        // fillMaxHeight on each card then stretches both cards to that height. This keeps the two
        // cards the same height when their descriptions wrap to different numbers of lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is an equality check on boardMode. If boardMode holds any BoardMode other
            // than RANDOM_BALANCED or BEGINNER, neither card is highlighted.
            TabletopOptionCard(
                title = stringResource(R.string.board_random),
                icon = Icons.Filled.AutoAwesome,
                selected = boardMode.value == BoardMode.RANDOM_BALANCED,
                onClick = { boardMode.value = BoardMode.RANDOM_BALANCED },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                description = stringResource(R.string.board_random_desc),
            )
            TabletopOptionCard(
                title = stringResource(R.string.board_beginner),
                icon = Icons.Filled.Map,
                selected = boardMode.value == BoardMode.BEGINNER,
                onClick = { boardMode.value = BoardMode.BEGINNER },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                description = stringResource(R.string.board_beginner_desc),
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = stringResource(R.string.turn_timer),
            color = CatanColors.inkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        // The Surface wraps the timer picker in a rounded, bordered panel. Both context and
        // timerSeconds go straight to CreateTableTimerOptions, and this function uses context
        // nowhere else.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = CatanColors.parchmentWarm,
            border = BorderStroke(1.dp, CatanColors.parchmentBorder),
        ) {
            CreateTableTimerOptions(context, timerSeconds)
        }
        Text(
            text = stringResource(R.string.action_timer_desc),
            color = CatanColors.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Each switch writes its Boolean straight into its own holder. The two robber flags are set
    // independently here, and neither switch changes or disables the other.
    TabletopToggleRow(
        label = stringResource(R.string.friendly_robber),
        icon = Icons.Filled.Shield,
        checked = friendlyRobber.value,
        onCheckedChange = { friendlyRobber.value = it },
        description = stringResource(R.string.friendly_robber_desc),
    )
    TabletopToggleRow(
        label = stringResource(R.string.robber_deals),
        icon = Icons.Filled.Handshake,
        checked = robberDealsEnabled.value,
        onCheckedChange = { robberDealsEnabled.value = it },
        description = stringResource(R.string.robber_deals_desc),
    )
}
