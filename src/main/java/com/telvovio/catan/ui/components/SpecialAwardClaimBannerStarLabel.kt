package com.telvovio.catan.ui.components

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.ui.theme.CatanColors

/** The "+2 ★" badge shown in the special award claim banner. */
@Composable
internal fun SpecialAwardClaimBannerStarLabel(context: Context) {
    // Same text as the card badge, but with wider padding and no maxLines, so it can wrap when
    // space runs short.
    Text(
        text = "+" + GameTextFormatter.num(context, 2) + " \u2605",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = CatanColors.walnutDark,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall,
    )
}
