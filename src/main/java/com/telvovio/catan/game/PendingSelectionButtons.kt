/*
 * Renders a wrapping row of buttons for a board selection the player has picked but not yet
 * committed. Cancel and confirm go straight to the view model, while the tribute button writes the
 * chosen hex into the caller-owned robberDealTargetHex state instead, so its effect depends on
 * whoever reads that state. The tribute button sits between the other two and appears only for hex
 * selections with at least one deal target. Every button plays a UI click, and only confirm also
 * gives a haptic tap through hostView.
 */
package com.telvovio.catan.game

import android.view.View

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvovio.catan.R
import com.telvovio.catan.audio.SoundEffects
import com.telvovio.catan.board.PendingBoardSelection
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.theme.CatanColors

// Cancel / demand tribute / confirm buttons for a pending board selection.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PendingSelectionButtons(soundEffects: SoundEffects, soundEnabled: Boolean, viewModel: GameViewModel, pending: PendingBoardSelection, dealTargets: List<PublicPlayerInfo>, hostView: View, hapticsEnabled: Boolean, robberDealTargetHex: MutableState<HexCoord?>) {
    // FlowRow moves buttons onto another line when the width runs out, centring each line with 8dp
    // between buttons and 6dp between lines.
    FlowRow(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Cancel gives only the click sound and no haptic tap, and keeps at least 90dp of width so
        // its label stays readable when the row wraps.
        TactileGameButton(
            text = stringResource(R.string.cancel),
            onClick = {
                soundEffects.playUiClick(soundEnabled)
                viewModel.cancelPendingSelection()
            },
            containerColor = CatanColors.walnutLight,
            contentColor = CatanColors.parchmentCream,
            modifier = Modifier.widthIn(min = 90.dp)
        )
        // A tribute can only be demanded when the robber target is a hex with players to rob.
        if (pending is PendingBoardSelection.Hex && dealTargets.isNotEmpty()) {
            // This button submits nothing. It only stores the selected hex in
            // robberDealTargetHex, and pending.coord compiles because the enclosing check
            // has narrowed pending to Hex.
            TactileGameButton(
                text = stringResource(R.string.demand_tribute),
                onClick = {
                    soundEffects.playUiClick(soundEnabled)
                    robberDealTargetHex.value = pending.coord
                },
                containerColor = CatanColors.goldAccent,
                icon = Icons.Default.Handshake,
                modifier = Modifier.widthIn(min = 116.dp)
            )
        }
        // Confirm vibrates before the click and only then calls confirmPendingSelection, so the
        // feedback starts before any work triggered by the commit; vibration and sound each get
        // their own enabled flag.
        TactileGameButton(
            text = stringResource(R.string.confirm),
            onClick = {
                soundEffects.vibrateTap(hostView, hapticsEnabled)
                soundEffects.playUiClick(soundEnabled)
                viewModel.confirmPendingSelection()
            },
            containerColor = CatanColors.emeraldConfirm,
            icon = Icons.Default.Check,
            modifier = Modifier.widthIn(min = 100.dp)
        )
    }
}
