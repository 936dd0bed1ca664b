/*
 * Displays the given string as small, extra-bold text in the app's dark walnut theme colour,
 * padded 6dp on each side and 2dp above and below.
 */
package com.telvovio.catan.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvovio.catan.ui.theme.CatanColors

@Composable
internal fun CardRevealBadge(badgeText: String) {
    // The explicit fontWeight overrides the weight set by the labelSmall style, and the colour
    // comes from CatanColors, not the MaterialTheme colour scheme.
    Text(
        text = badgeText,
        color = CatanColors.walnutDark,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
