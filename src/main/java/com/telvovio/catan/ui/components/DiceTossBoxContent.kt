package com.telvovio.catan.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.telvovio.catan.ui.theme.CatanColors
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Content layer: seven vignette, ground shadows, two animated dice, and result badge.
 *
 * Runs in a [BoxWithConstraintsScope] so positions are derived from the box's maximum size.
 */
@Composable
internal fun BoxWithConstraintsScope.DiceTossBoxContent(
    density: Density,
    dockTarget: Offset?,
    sevenVignetteAlpha: MutableFloatState,
    dieScale: MutableFloatState,
    event: DiceTossEvent,
    tossProgress: MutableFloatState,
    dockProgress: MutableFloatState,
    displayDie1: MutableIntState,
    displayDie2: MutableIntState,
    settled: MutableState<Boolean>,
    badgeAlpha: MutableFloatState,
    context: Context,
) {
    // Floors at 1px so a zero-size box still yields usable positions.
    val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
    val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
    val center = Offset(w * 0.5f, h * 0.46f)
    val spread = with(density) { 40.dp.toPx() }
    val arcHeight = with(density) { 120.dp.toPx() }
    val start = Offset(w * 0.5f, h * 0.72f)
    val toss = tossProgress.floatValue
    val dock = dockProgress.floatValue
    // Without a dock target, the dice slide toward the upper-left area of the box.
    val target = dockTarget ?: Offset(w * 0.16f, h * 0.18f)
    // Parabola that is 0 at toss 0 and 1 and peaks at 0.5 with the full arcHeight: 4 × 0.5 × 0.5 =
    // 1, so the lift is 120dp.
    val tossArc = 4f * toss * (1f - toss) * arcHeight

    // Tiny bounce on the last 22% of travel
    val bounceBoost = if (toss > 0.78f) {
        // Maps toss 0.78..1 onto 0..1, so the extra lift peaks at 14dp around toss 0.89 and
        // returns to 0 at toss 1.
        val u = ((toss - 0.78f) / 0.22f).toDouble()
        (sin(u * PI).toFloat()) * with(density) { 14.dp.toPx() }
    } else {
        0f
    }
    val arcLift = tossArc + bounceBoost

    val rest1 = center + Offset(-spread, 0f)
    val rest2 = center + Offset(spread, 0f)

    // Fly from the start point to the rest spots, then slide toward the dock target
    val pos1 = if (dock <= 0f) {
        Offset(
            start.x + (rest1.x - start.x) * toss,
            start.y + (rest1.y - start.y) * toss - arcLift,
        )
    } else {
        Offset(
            rest1.x + (target.x - 16f - rest1.x) * dock,
            rest1.y + (target.y - rest1.y) * dock,
        )
    }
    val pos2 = if (dock <= 0f) {
        Offset(
            start.x + (rest2.x - start.x) * toss,
            start.y + (rest2.y - start.y) * toss - arcLift,
        )
    } else {
        Offset(
            rest2.x + (target.x + 16f - rest2.x) * dock,
            rest2.y + (target.y - rest2.y) * dock,
        )
    }

    // Each rotation ends the toss at the angle where the dock path begins (-8° and 9°), so the
    // handoff does not jump. Die 1 starts at -328° and die 2 at 349°.
    val rot1 = if (dock <= 0f) (1f - toss) * -320f - 8f else -8f * (1f - dock)
    val rot2 = if (dock <= 0f) {
        (1f - toss) * 340f + 9f
    } else {
        (1f - dock) * 9f
    }

    val dieSize = 54.dp
    val half = with(density) { (dieSize / 2f).toPx() }
    // Scale goes from 1 at dock 0 down to 0.46 at dock 1.
    val dockShrink = 1f - 0.54f * dock

    // Dice fade to 0.15 alpha at full dock but never vanish.
    val diceStageAlpha = (1f - dock * 0.85f).coerceIn(0f, 1f)

    // Crimson vignette behind the dice when a seven is rolled
    if (sevenVignetteAlpha.floatValue > 0.01f) {
        Canvas(Modifier.fillMaxSize()) {
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(
                        androidx.compose.ui.graphics.Color.Transparent,
                        androidx.compose.ui.graphics.Color.Transparent,
                        CatanColors.crimsonAlert.copy(alpha = sevenVignetteAlpha.floatValue),
                    ),
                    center = Offset(size.width / 2f, size.height / 2f),
                    radius = maxOf(size.width, size.height) * 0.68f,
                ),
            )
        }
    }

    // Ground shadows while flying, faded out early in docking
    if (dock < 0.35f) {
        // Follows the straight start-to-center line without arcLift, so the shadow stays on the
        // ground while the die rises.
        val shadowY = start.y + (center.y - start.y) * toss + half * 0.85f
        // 0.36 at dock 0, reaching 0 at dock 0.35 where the block stops drawing.
        val shadowAlpha = ((1f - dock / 0.35f) * 0.36f).coerceIn(0f, 1f)
        Canvas(Modifier.fillMaxSize()) {
            val diePx = dieSize.toPx()
            // Width is 0.9 die at rest and narrows to 0.65 at the arc peak.
            val bloom = (0.9f - (4f * toss * (1f - toss) * 0.25f))
            val sw = diePx * bloom
            val sh = 14.dp.toPx()
            drawOval(
                color = androidx.compose.ui.graphics.Color.Black.copy(alpha = shadowAlpha),
                topLeft = Offset(pos1.x - sw / 2f, shadowY),
                size = Size(sw, sh),
            )
            drawOval(
                color = androidx.compose.ui.graphics.Color.Black.copy(alpha = shadowAlpha),
                topLeft = Offset(pos2.x - sw / 2f, shadowY),
                size = Size(sw, sh),
            )
        }
    }

    LargeTossDieFace(
        value = displayDie1.intValue,
        modifier = Modifier
            .offset { IntOffset((pos1.x - half).roundToInt(), (pos1.y - half).roundToInt()) }
            .size(dieSize)
            .graphicsLayer {
                scaleX = dieScale.floatValue * dockShrink
                scaleY = dieScale.floatValue * dockShrink
                rotationZ = rot1
            }
            .alpha(diceStageAlpha),
    )

    LargeTossDieFace(
        value = displayDie2.intValue,
        modifier = Modifier
            .offset { IntOffset((pos2.x - half).roundToInt(), (pos2.y - half).roundToInt()) }
            .size(dieSize)
            .graphicsLayer {
                scaleX = dieScale.floatValue * dockShrink
                scaleY = dieScale.floatValue * dockShrink
                rotationZ = rot2
            }
            .alpha(diceStageAlpha),
    )

    if (settled.value && badgeAlpha.floatValue > 0.01f) {
        // The sum comes from the event, not from the displayed faces.
        val sum = event.die1 + event.die2
        val isSeven = sum == 7
        androidx.compose.material3.Surface(
            modifier = Modifier
                .offset {
                    // 28dp is half the 56dp minimum width, so a minimum-width badge is centered
                    // horizontally.
                    IntOffset(
                        (center.x - with(density) { 28.dp.toPx() }).roundToInt(),
                        (center.y + with(density) { 42.dp.toPx() }).roundToInt(),
                    )
                }
                .widthIn(min = 56.dp)
                .alpha(badgeAlpha.floatValue),
            shape = RoundedCornerShape(14.dp),
            color = if (isSeven) {
                CatanColors.crimsonAlert
            } else {
                CatanColors.walnutDark.copy(alpha = 0.94f)
            },
            shadowElevation = 8.dp,
            border = BorderStroke(
                1.5f.dp,
                if (isSeven) {
                    Color(0xFFFCA5A5)
                } else {
                    CatanColors.brassGold
                },
            ),
        ) {
            DiceTossBadgeContent(context, sum, isSeven)
        }
    }
}
