package com.telvovio.catan.menu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.telvovio.catan.R
import com.telvovio.catan.ui.components.TabletopToggleRow

/**
 * Sound and haptics are written straight into caller-owned state; music only reports a tap and
 * shows whatever value the caller passes back in.
 */
private class SettingsSectionContent(
    private val soundEnabledState: MutableState<Boolean>,
    private val musicEnabled: Boolean,
    private val onToggleMusic: () -> Unit,
    private val hapticsEnabledState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(sectionScope: ColumnScope) {
        with(sectionScope) {
            TabletopToggleRow(
                label = stringResource(R.string.sound_effects),
                icon = Icons.Default.GraphicEq,
                checked = soundEnabledState.value,
                onCheckedChange = { soundEnabledState.value = it },
            )
            // The new checked value is dropped; this switch changes only after the caller flips
            // its music flag and recomposes with it.
            TabletopToggleRow(
                label = stringResource(R.string.background_music),
                icon = Icons.Default.MusicNote,
                checked = musicEnabled,
                onCheckedChange = { onToggleMusic() },
            )
            TabletopToggleRow(
                label = stringResource(R.string.haptic_feedback),
                icon = Icons.Default.Vibration,
                checked = hapticsEnabledState.value,
                onCheckedChange = { hapticsEnabledState.value = it },
            )
        }
    }
}
