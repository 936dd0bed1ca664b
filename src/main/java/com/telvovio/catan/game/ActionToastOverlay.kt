/*
 * Renders the action toast card whenever the shared state holds a payload; nothing is drawn when
 * that state is null.
 */
package com.telvovio.catan.game

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telvovio.catan.ui.components.ActionToastPayload
import com.telvovio.catan.ui.components.GameActionToastCard

@Composable
fun AnimatedVisibilityScope.ActionToastOverlay(
    actionFeedbackToast: MutableState<ActionToastPayload?>,
) {
    val payload = actionFeedbackToast.value
    if (payload != null) {
        // The remembered dismiss callback sets the shared state to null, which hides this card on
        // recomposition.
        GameActionToastCard(
            payload,
            remember { { actionFeedbackToast.value = null } },
        )
    }
}
