/*
 * Shows which player a robber deal offer is waiting on, next to a button that withdraws that
 * offer. Withdrawing plays a click and submits a CancelRobberDeal action built from the active
 * offer's id through the view model's generic action path.
 */
package com.telvovio.catan.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvovio.catan.R
import com.telvovio.catan.audio.SoundEffects
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.RobberDealOffer
import com.telvovio.catan.ui.theme.CatanColors

// Shown while a robber deal offer is pending; lets the offering player withdraw it.
@Composable
internal fun WaitingRobberDealRow(targetName: String, soundEffects: SoundEffects, soundEnabled: Boolean, viewModel: GameViewModel, activeDeal: RobberDealOffer) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight of 1 with fill set to false lets a long name take the leftover width and shrink
        // so the button stays visible, while a short label keeps its natural width.
        Text(
            text = stringResource(R.string.waiting_robber_deal, targetName),
            modifier = Modifier.weight(1.0f, false),
            color = CatanColors.brassLight,
            style = MaterialTheme.typography.labelLarge
        )
        // The action carries activeDeal.id, so the cancel names the exact offer shown here rather
        // than whichever deal is current when the action is handled.
        TextButton(
            onClick = {
                soundEffects.playUiClick(soundEnabled)
                viewModel.submitAction(GameAction.CancelRobberDeal(activeDeal.id))
            }
        ) {
            Text(stringResource(R.string.cancel))
        }
    }
}
