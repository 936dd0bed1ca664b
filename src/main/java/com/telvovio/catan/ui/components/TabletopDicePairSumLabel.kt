/*
 * Shows the dice sum as bold text, which turns white only when the roll totals seven and the shown
 * first die matches its rolled value.
 */
package com.telvovio.catan.ui.components

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.ui.theme.CatanColors

@Composable
internal fun TabletopDicePairSumLabel(
    context: Context,
    sum: Int,
    die1: Int,
    die2: Int,
    displayDie1: MutableIntState,
) {
    val is7 = die1 + die2 == 7
    // Reading displayDie1 as Compose state recomposes the label when it changes; for a roll of 3
    // and 4 it stays walnut while displayDie1 is 5 and turns white once it reaches 3.
    val rolledValuesVisible = displayDie1.intValue == die1
    Text(
        text = GameTextFormatter.num(context, sum),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = if (is7 && rolledValuesVisible) Color.White else CatanColors.walnutDark,
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
    )
}
