/*
 * Renders the special-award claim banner while the shared state holds a triple, and lets the
 * banner dismiss itself by clearing that state.
 */
package com.telvovio.catan.game

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.ui.components.SpecialAwardClaimBanner
import com.telvovio.catan.ui.components.SpecialAwardType

@Composable
fun AnimatedVisibilityScope.AwardBannerOverlay(
    awardBannerData: MutableState<Triple<SpecialAwardType, PublicPlayerInfo, Int>?>,
) {
    val banner = awardBannerData.value
    if (banner != null) {
        val (awardType, holder, metric) = banner
        // The remembered callback sets the state to null, which stops this banner from rendering
        // on the next recomposition.
        SpecialAwardClaimBanner(
            awardType,
            holder,
            metric,
            remember { { awardBannerData.value = null } },
        )
    }
}
