/*
 * Offers a fixed set of turn-timer lengths as equal-width segmented options and writes the picked
 * seconds into the caller's timerSeconds state. Each label is formatted through the given Context,
 * and an option shows as selected when it equals the current value.
 */
package com.telvovio.catan.lobby

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.ui.components.TabletopSegmentedOption

@Composable
internal fun CreateTableTimerOptions(context: Context, timerSeconds: MutableIntState) {
    Row(
        modifier = Modifier.padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is an exact match, so a stored value outside this list, such as 120, leaves
        // every option unselected.
        listOf(30, 45, 60, 90).forEach { sec ->
            TabletopSegmentedOption(
                stringResource(R.string.timer_seconds, GameTextFormatter.num(context, sec)),
                timerSeconds.value == sec,
                { timerSeconds.value = sec },
                Modifier.weight(1f),
            )
        }
    }
}
