package com.telvovio.catan.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.ui.components.TabletopSegmentedOption

/**
 * Both options read one flag, so exactly one is selected at any time; picking the already selected
 * option writes the same value again.
 */
private class SettingsSpeedRowContent(
    private val fastBots: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the width left after the 4dp gap evenly, so the two options
            // always match in width.
            TabletopSegmentedOption(
                label = stringResource(R.string.bot_speed_normal),
                selected = !fastBots.value,
                onClick = { fastBots.value = false },
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Schedule,
            )
            TabletopSegmentedOption(
                label = stringResource(R.string.bot_speed_fast),
                selected = fastBots.value,
                onClick = { fastBots.value = true },
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Bolt,
            )
        }
    }
}
