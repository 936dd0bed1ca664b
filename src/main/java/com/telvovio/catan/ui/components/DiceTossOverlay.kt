package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telvovio.catan.ui.theme.CatanColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DiceTossOverlay(
    event: DiceTossEvent?,
    dockTarget: Offset,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (event == null) return
    val context = LocalContext.current
    val density = LocalDensity.current

    // Starting faces are off by two (die2: by four) from the result and always in 1..6, so the
    // roll never opens on its final value.
    val die1Display = remember(event.id) { mutableIntStateOf(1 + ((event.die1 + 2) % 6)) }
    val die2Display = remember(event.id) { mutableIntStateOf(1 + ((event.die2 + 4) % 6)) }
    val isFinal = remember(event.id) { mutableStateOf(false) }
    val progress = remember(event.id) { mutableFloatStateOf(0f) }
    val dockProgress = remember(event.id) { mutableFloatStateOf(0f) }
    val scale = remember(event.id) { mutableFloatStateOf(0.82f) }
    val overlayAlpha = remember(event.id) { mutableFloatStateOf(0f) }
    val sevenPulse = remember(event.id) { mutableFloatStateOf(0f) }

    LaunchedEffect(event.id) {
        // Delays grow so the shuffle visibly slows: 8 random ticks plus the final reveal take 885
        // ms, longer than the 760 ms flight.
        val intervals = listOf(55L, 62L, 70L, 80L, 92L, 106L, 122L, 140L, 158L)
        val shuffleJob = launch {
            var idx = 0
            // Stops one short so the last interval is reserved for revealing the real values.
            while (idx < intervals.size - 1) {
                delay(intervals[idx])
                die1Display.intValue = 1 + (((event.die1 + 2 + idx) % 6))
                die2Display.intValue = 1 + (((event.die2 + 4 + idx) % 6))
                idx++
            }
            delay(intervals.last())
            die1Display.intValue = event.die1
            die2Display.intValue = event.die2
            isFinal.value = true
        }
        val flightJob = launch {
            animateFrameProgress(760, FastOutSlowInEasing) { progress.floatValue = it }
        }
        // Growth waits for both landing and reveal, so it only ever happens on the true faces.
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
        launch {
            animateFrameProgress(260, FastOutSlowInEasing) { overlayAlpha.floatValue = it }
        }
        val sum = event.die1 + event.die2
        if (sum == 7) {
            launch {
                animateFrameProgress(790, FastOutSlowInEasing) {
                    // Pulse climbs to 0.42 alpha by phase 0.31, then falls back to 0 at phase 1.
                    val phase = FastOutSlowInEasing.transform(it.coerceIn(0f, 1f))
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
        // Run in sequence: the scrim is fully gone before the dice start moving to the dock.
        animateFrameProgress(180, FastOutSlowInEasing) { overlayAlpha.floatValue = 1f - it }
        animateFrameProgress(520, FastOutSlowInEasing) {
            dockProgress.floatValue = it
        }
        // Only reached after docking completes; if event.id changes first, the effect is cancelled
        // and this is skipped.
        onFinished()
    }

    // Forced left-to-right so x offsets are measured from the left edge in every locale, matching
    // dockTarget.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(modifier = modifier.fillMaxSize()) {
            val endX = with(density) { maxWidth.toPx() }
            val endY = with(density) { maxHeight.toPx() }
            val midX = endX * 0.5f
            val midY = endY * 0.52f
            val t = progress.floatValue
            val dT = dockProgress.floatValue
            val current = when {
                // After the toss the dice travel from the centre towards the dock target
                t >= 1f -> Offset(
                    dockTarget.x * dT + midX * (1f - dT),
                    dockTarget.y * dT + midY * (1f - dT),
                )
                // First half flies from the bottom-left corner (0, endY) to the centre.
                t < 0.5f -> {
                    val p = t / 0.5f
                    Offset(p * midX + (1f - p) * 0f, p * midY + (1f - p) * endY)
                }
                else -> {
                    // p * (1 - p) peaks at 0.25, so the hop tops out at 5% of the height, e.g. 100
                    // px on a 2000 px tall box.
                    val p = (t - 0.5f) / 0.5f
                    // small hop before the dice come to rest
                    Offset(midX, midY - p * (1f - p) * endY * 0.2f)
                }
            }

            // Dice shrink to half while docking, 84 dp down to 42 dp at full scale; the floor
            // keeps the size positive.
            val diceSize = (84.dp * (scale.floatValue * (1f - 0.5f * dT)).coerceAtLeast(0.01f))
            val halfDice = with(density) { diceSize.toPx() / 2f }
            val gap = with(density) { 12.dp.toPx() }
            // Keeps the pair's centre at least half a die from each edge; the coerceAtLeast stops
            // coerceIn from throwing when the box is narrower than one die.
            val clampedX = current.x.coerceIn(halfDice, (endX - halfDice).coerceAtLeast(halfDice))
            val clampedY = current.y.coerceIn(halfDice, (endY - halfDice).coerceAtLeast(halfDice))
            // Dice stay opaque until 90% of the dock, then fade over the last tenth, e.g. dT =
            // 0.95 gives alpha 0.5.
            val dieAlpha = if (dT < 0.9f) 1f else ((1f - dT) / 0.1f).coerceIn(0f, 1f)

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = overlayAlpha.floatValue * 0.22f))
            )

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
                        // The two dice straddle clampedX with the gap split evenly between them.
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
    val pipColor = if (value == 1 || value == 6) CatanColors.crimsonAlert else CatanColors.walnutDark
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
        val pipR = w * 0.095f
        val q1 = w * 0.25f
        val q2 = w * 0.5f
        val q3 = w * 0.75f
        val r1 = h * 0.25f
        val r2 = h * 0.5f
        val r3 = h * 0.75f

        // Any value outside 1..5 is drawn as six pips.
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
