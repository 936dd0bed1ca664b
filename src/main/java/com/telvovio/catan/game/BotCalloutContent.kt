/*
 * Returns a composable lambda with an AnimatedVisibilityScope receiver, so the caller decides when
 * the bubble appears and how it animates, while this code only draws it. The lambda reads the
 * MutableState's value while composing, so changing that state updates the shown text without
 * rebuilding the lambda.
 */
package com.telvovio.catan.game

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvovio.catan.ui.theme.CatanColors

/**
 * Content of the bot callout shown inside an AnimatedVisibility: a rounded,
 * brass-bordered bubble with a single line of the current callout text.
 */
internal fun botCalloutContent(
    botCalloutTextState: MutableState<String?>
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.walnutMid.copy(alpha = 0.94f),
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, CatanColors.brassGold)
    ) {
        // A null value shows as an empty string, leaving a bubble that holds only its padding.
        // Text that does not fit on one line is cut off with an ellipsis.
        Text(
            text = botCalloutTextState.value ?: "",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = CatanColors.brassLight,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
