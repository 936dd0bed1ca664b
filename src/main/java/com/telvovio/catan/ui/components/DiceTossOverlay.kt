/*
 * Animates a dice roll: two die faces fly onto the screen, shuffle through faces until they show
 * the rolled values, then shrink toward a dock point and fade. DiceTossOverlay owns its own
 * timeline. Coroutines in a LaunchedEffect write into remembered state, and its layout reads that
 * state each frame to place the dice. DiceTossBoxContent is a second layout with no timeline of
 * its own: it receives the same kinds of progress, scale and face state from its caller and draws
 * arcing, rotating dice with ground shadows and a result badge. Both draw faces through
 * LargeTossDieFace, and the badge text comes from DiceTossBadgeContent.
 */
package com.telvovio.catan.ui.components

import android.content.Context
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.ui.theme.CatanColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws nothing while event is null; otherwise plays one toss per event id and calls onFinished
 * once the dice have docked. dockTarget is a pixel position inside this box, and when it is null
 * the dice dock near the top-left corner instead.
 */
@Composable
fun DiceTossOverlay(
    event: DiceTossEvent?,
    dockTarget: Offset?,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (event == null) return
    val context = LocalContext.current
    val density = LocalDensity.current

    // Starting faces are three (die2: five) steps round from the result and always in 1..6, so the
    // roll never opens on its final value.
    val die1Display = remember(event.id) { mutableIntStateOf(1 + ((event.die1 + 2) % 6)) }
    val die2Display = remember(event.id) { mutableIntStateOf(1 + ((event.die2 + 4) % 6)) }
    // All of this state is keyed on event.id, so a new event resets every value and restarts the
    // effect below, while recompositions for the same event keep the running values.
    val isFinal = remember(event.id) { mutableStateOf(false) }
    val progress = remember(event.id) { mutableFloatStateOf(0f) }
    val dockProgress = remember(event.id) { mutableFloatStateOf(0f) }
    val scale = remember(event.id) { mutableFloatStateOf(0.82f) }
    val overlayAlpha = remember(event.id) { mutableFloatStateOf(0f) }
    val sevenPulse = remember(event.id) { mutableFloatStateOf(0f) }

    // Flight and shuffle run together; scaling waits for both, then the scrim fades in and an
    // optional seven pulse plays during the hold, and only then do the scrim fade-out and the
    // docking run one after the other.
    LaunchedEffect(event.id) {
        // Delays grow so the shuffle visibly slows: 8 shuffle ticks plus the final reveal take 885
        // ms, longer than the 760 ms flight.
        val intervals = listOf(55L, 62L, 70L, 80L, 92L, 106L, 122L, 140L, 158L)
        // Tick idx shows each die shifted idx steps from its starting face, so each passes through
        // its real value once on the way (die1 at idx 3, die2 at idx 1) before the final reveal
        // writes it.
        val shuffleJob = launch {
            var idx = 0
            while (idx < intervals.size - 1) {
                delay(intervals[idx])
                die1Display.intValue = 1 + ((event.die1 + 2 + idx) % 6)
                die2Display.intValue = 1 + ((event.die2 + 4 + idx) % 6)
                idx++
            }
            delay(intervals.last())
            die1Display.intValue = event.die1
            die2Display.intValue = event.die2
            // isFinal turns true only after the real faces have been written, never before.
            isFinal.value = true
        }
        val flightJob = launch {
            animateFrameProgress(760, FastOutSlowInEasing) { progress.floatValue = it }
        }
        // Joining both jobs first means the dice grow from 0.82 to full size only once they have
        // landed and stopped shuffling.
        val scaleJob = launch {
            flightJob.join()
            shuffleJob.join()
            animateFrameProgress(520, FastOutSlowInEasing) {
                scale.floatValue = 0.82f + (0.18f * it)
            }
        }
        flightJob.join()
        shuffleJob.join()
        scaleJob.join()
        // The scrim fade-in and the seven pulse are launched as children, so they run alongside
        // the hold delay below instead of lengthening it.
        launch {
            animateFrameProgress(260, FastOutSlowInEasing) { overlayAlpha.floatValue = it }
        }
        val sum = event.die1 + event.die2
        if (sum == 7) {
            launch {
                animateFrameProgress(790, FastOutSlowInEasing) {
                    val phase = FastOutSlowInEasing.transform(it.coerceIn(0f, 1f))
                    // The pulse rises linearly to 0.42 by phase 0.31 and falls back to 0 at phase
                    // 1; e.g. phase 0.155 gives 0.21, and phase 0.655 gives 0.42 × (1 − 0.5) =
                    // 0.21.
                    sevenPulse.floatValue = if (phase < 0.31f) {
                        0.42f * (phase / 0.31f)
                    } else {
                        0.42f * (1f - ((phase - 0.31f) / 0.69f))
                    }
                }
            }
        }
        // A rolled seven is held a little longer before docking
        delay(if (sum == 7) 1150L else 950L)
        // The scrim fades out first, then the dice dock, and onFinished runs only after docking
        // completes; if the effect is cancelled before that, for instance by a new event id,
        // onFinished is not called.
        animateFrameProgress(180, FastOutSlowInEasing) { overlayAlpha.floatValue = 1f - it }
        animateFrameProgress(520, FastOutSlowInEasing) {
            dockProgress.floatValue = it
        }
        onFinished()
    }

    // Forcing left-to-right stops the offset modifiers from mirroring in right-to-left locales,
    // since every position here is an absolute pixel value measured from the left edge.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(modifier = modifier.fillMaxSize()) {
            val endX = with(density) { maxWidth.toPx() }
            val endY = with(density) { maxHeight.toPx() }
            val midX = endX * 0.5f
            val midY = endY * 0.52f
            val t = progress.floatValue
            val dT = dockProgress.floatValue
            val dockAt = dockTarget ?: Offset(endX * 0.16f, endY * 0.18f)
            // Three phases: t below 0.5 is the straight run in, t from 0.5 to 1 is the hop, and t
            // at 1 hands over to dT for docking.
            val current = when {
                // After the toss the dice travel from the centre towards the dock target
                t >= 1f -> Offset(
                    dockAt.x * dT + midX * (1f - dT),
                    dockAt.y * dT + midY * (1f - dT),
                )
                // The first half runs in a straight line from the bottom-left corner to the
                // landing point; e.g. t = 0.25 gives p = 0.5, halfway between (0, endY) and (midX,
                // midY).
                t < 0.5f -> {
                    val p = t / 0.5f
                    Offset(p * midX + (1f - p) * 0f, p * midY + (1f - p) * endY)
                }
                else -> {
                    // p(1 − p) peaks at p = 0.5, so the hop rises 0.05 × endY above the landing
                    // point, e.g. 50 px in a 1000 px tall box, and returns to it exactly at t = 1.
                    val p = (t - 0.5f) / 0.5f
                    // small hop before the dice come to rest
                    Offset(midX, midY - p * (1f - p) * endY * 0.2f)
                }
            }

            // At scale 1 the dice are 84dp before docking and 42dp at dT = 1; the floor keeps the
            // size positive.
            val diceSize = 84.dp * (scale.floatValue * (1f - 0.5f * dT)).coerceAtLeast(0.01f)
            val halfDice = with(density) { diceSize.toPx() / 2f }
            val gap = with(density) { 12.dp.toPx() }
            // Clamping keeps the pair's centre point at least half a die from each edge;
            // coerceAtLeast on the upper bound stops coerceIn from throwing when the box is
            // narrower or shorter than one die.
            val clampedX = current.x.coerceIn(halfDice, (endX - halfDice).coerceAtLeast(halfDice))
            val clampedY = current.y.coerceIn(halfDice, (endY - halfDice).coerceAtLeast(halfDice))
            // The dice fade only over the last tenth of docking; e.g. dT = 0.95 gives alpha 0.5.
            val dieAlpha = if (dT < 0.9f) 1f else ((1f - dT) / 0.1f).coerceIn(0f, 1f)

            // The scrim follows overlayAlpha and reaches at most 22% black.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = overlayAlpha.floatValue * 0.22f))
            )

            // Transparent at the centre and crimson at the rim, scaled by the seven pulse; the
            // radius is floored at 1 because a radial gradient needs a positive radius even when
            // the box has zero size.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color.Transparent,
                                CatanColors.crimsonAlert.copy(alpha = sevenPulse.floatValue),
                            ),
                            center = Offset(midX, midY),
                            radius = (maxOf(endX, endY) * 0.55f).coerceAtLeast(1f),
                        )
                    )
            )

            LargeTossDieFace(
                value = die1Display.intValue,
                modifier = Modifier
                    .offset {
                        // Die 1's right edge sits gap/2 left of clampedX and die 2's left edge
                        // gap/2 right of it, so the pair is centred on the clamped point with 12dp
                        // between them, both vertically centred on clampedY.
                        IntOffset(
                            (clampedX - 2f * halfDice - gap / 2f).toInt(),
                            (clampedY - halfDice).toInt(),
                        )
                    }
                    .size(diceSize)
                    .alpha(dieAlpha),
            )

            LargeTossDieFace(
                value = die2Display.intValue,
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (clampedX + gap / 2f).toInt(),
                            (clampedY - halfDice).toInt(),
                        )
                    }
                    .size(diceSize)
                    .alpha(dieAlpha),
            )
        }
    }
}

@Composable
private fun LargeTossDieFace(value: Int, modifier: Modifier = Modifier) {
    // Ones and sixes get crimson pips; every other value gets walnut pips.
    val pipColor = if (value == 1 || value == 6) CatanColors.crimsonAlert else CatanColors.walnutDark
    // The shadow comes before the clip, so it is drawn outside the rounded shape instead of being
    // cut off by it.
    Canvas(
        modifier = modifier
            .shadow(8.dp, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        Color(0xFFFFFDF7),
                        Color(0xFFE7D4B1),
                    )
                )
            )
            .border(1.8.dp, CatanColors.brassGold, RoundedCornerShape(12.dp))
    ) {
        val w = size.width
        val h = size.height
        // Pips sit on a 3×3 grid at the quarter points of the face with a radius of 9.5% of its
        // width; e.g. an 84 px face has centres at 21, 42 and 63 px and pips about 8 px in radius.
        val pipR = w * 0.095f
        val q1 = w * 0.25f
        val q2 = w * 0.5f
        val q3 = w * 0.75f
        val r1 = h * 0.25f
        val r2 = h * 0.5f
        val r3 = h * 0.75f

        // Any value outside 1..5, including out-of-range ones, falls to the else branch and draws
        // six pips.
        val pips = when (value) {
            1 -> listOf(Offset(q2, r2))
            2 -> listOf(Offset(q1, r1), Offset(q3, r3))
            3 -> listOf(Offset(q1, r1), Offset(q2, r2), Offset(q3, r3))
            4 -> listOf(Offset(q1, r1), Offset(q3, r1), Offset(q1, r3), Offset(q3, r3))
            5 -> listOf(Offset(q1, r1), Offset(q3, r1), Offset(q2, r2), Offset(q1, r3), Offset(q3, r3))
            else -> listOf(Offset(q1, r1), Offset(q3, r1), Offset(q1, r2), Offset(q3, r2), Offset(q1, r3), Offset(q3, r3))
        }
        pips.forEach { p -> drawCircle(color = pipColor, radius = pipR, center = p) }
    }
}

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
    // Sizes come from raw pixel constraints, floored at 1 so the fractions below never collapse to
    // zero.
    val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
    val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
    val center = Offset(w * 0.5f, h * 0.46f)
    val spread = with(density) { 40.dp.toPx() }
    val arcHeight = with(density) { 120.dp.toPx() }
    // The dice start centred 72% of the way down and come to rest 40dp either side of a point 46%
    // down.
    val start = Offset(w * 0.5f, h * 0.72f)
    val toss = tossProgress.floatValue
    val dock = dockProgress.floatValue
    val target = dockTarget ?: Offset(w * 0.16f, h * 0.18f)
    // The lift is a parabola in toss: 0 at both ends and the full 120dp at toss 0.5; e.g. toss
    // 0.25 gives 4 × 0.25 × 0.75 = 0.75, which is 90dp.
    val tossArc = 4f * toss * (1f - toss) * arcHeight

    // Tiny bounce on the last 22% of travel
    val bounceBoost = if (toss > 0.78f) {
        // u runs from 0 to 1 over the last 22%, so toss 0.89 gives u = 0.5 and the full 14dp
        // bounce, which falls back to 0 at toss 1.
        val u = ((toss - 0.78f) / 0.22f).toDouble()
        sin(u * PI).toFloat() * with(density) { 14.dp.toPx() }
    } else {
        0f
    }
    val arcLift = tossArc + bounceBoost

    val rest1 = center + Offset(-spread, 0f)
    val rest2 = center + Offset(spread, 0f)

    // Fly from the start point to the rest spots, then slide toward the dock target
    val pos1 = if (dock <= 0f) {
        // Lift is subtracted because screen y grows downward. At toss 1 both the arc and the
        // bounce are 0, so the die sits exactly on its rest spot and switching to the docking
        // branch causes no jump.
        Offset(
            start.x + (rest1.x - start.x) * toss,
            start.y + (rest1.y - start.y) * toss - arcLift,
        )
    } else {
        // While docking, die 1 heads 16 px left of the target and die 2 16 px right of it, so
        // docked dice end 32 raw pixels apart, not dp.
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

    // Die 1 unwinds from −328° at toss 0 to −8° on landing, then to 0° while docking; die 2 goes
    // from 349° to 9° to 0°. Both branches agree at the switch, so the dice do not snap.
    val rot1 = if (dock <= 0f) (1f - toss) * -320f - 8f else -8f * (1f - dock)
    val rot2 = if (dock <= 0f) {
        (1f - toss) * 340f + 9f
    } else {
        (1f - dock) * 9f
    }

    val dieSize = 54.dp
    val half = with(density) { (dieSize / 2f).toPx() }
    // dockShrink falls from 1 to 0.46, and stage alpha falls to 0.15 at full dock, so this layer
    // leaves the docked dice faintly visible.
    val dockShrink = 1f - 0.54f * dock

    val diceStageAlpha = (1f - dock * 0.85f).coerceIn(0f, 1f)

    // Crimson vignette behind the dice when a seven is rolled
    if (sevenVignetteAlpha.floatValue > 0.01f) {
        // The three colours are spread evenly, so the inner half of the radius stays clear and the
        // crimson builds only over the outer half.
        Canvas(Modifier.fillMaxSize()) {
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Transparent,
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
        // The shadow line follows the straight start-to-centre path without the arc lift, so
        // shadows stay on the ground while the dice rise, sitting 0.85 of a half-die below it.
        val shadowY = start.y + (center.y - start.y) * toss + half * 0.85f
        // Shadow alpha is 0.36 at dock 0 and 0.18 at dock 0.175, reaching 0 at dock 0.35 where
        // this block stops drawing.
        val shadowAlpha = ((1f - dock / 0.35f) * 0.36f).coerceIn(0f, 1f)
        Canvas(Modifier.fillMaxSize()) {
            val diePx = dieSize.toPx()
            // Shadows narrow as the dice rise: width factor 0.9 at both ends of the toss and 0.65
            // at toss 0.5.
            val bloom = 0.9f - 4f * toss * (1f - toss) * 0.25f
            val sw = diePx * bloom
            val sh = 14.dp.toPx()
            drawOval(
                color = Color.Black.copy(alpha = shadowAlpha),
                topLeft = Offset(pos1.x - sw / 2f, shadowY),
                size = Size(sw, sh),
            )
            drawOval(
                color = Color.Black.copy(alpha = shadowAlpha),
                topLeft = Offset(pos2.x - sw / 2f, shadowY),
                size = Size(sw, sh),
            )
        }
    }

    // The offset centres the 54dp box on pos1, and graphicsLayer scales and rotates about the box
    // centre, so the die stays centred while it shrinks; dieScale is read inside the layer block,
    // so its changes only redo the layer.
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

    // The badge appears only once the dice have settled and its alpha is high enough to be seen.
    if (settled.value && badgeAlpha.floatValue > 0.01f) {
        val sum = event.die1 + event.die2
        val isSeven = sum == 7
        Surface(
            modifier = Modifier
                .offset {
                    // The left edge is 28dp left of centre and the minimum width is 56dp, so a
                    // badge at minimum width is centred under the dice, 42dp below the rest line;
                    // a wider badge grows to the right.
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
                1.5.dp,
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

/** The rolled sum inside the result badge: white on the crimson badge of a 7, brass otherwise. */
@Composable
private fun DiceTossBadgeContent(context: Context, sum: Int, isSeven: Boolean) {
    // Surface passes its 56dp minimum width down to this Text, so the centred alignment keeps
    // short numbers in the middle of the badge.
    Text(
        text = GameTextFormatter.num(context, sum),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = if (isSeven) Color.White else CatanColors.brassLight,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleLarge,
    )
}
