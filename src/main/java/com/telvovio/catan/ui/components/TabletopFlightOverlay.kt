/*
 * Animates small cards flying along arcs between two screen points, with effects drawn around
 * them. Each spec gets its own coroutine, keyed by id, that waits out its delay and then writes
 * eased progress into a shared state map. The coroutine removes the entry when the flight ends,
 * and a separate effect drops entries for specs that leave the list. Drawing reads that map twice:
 * a Canvas paints trails, a mid-flight spark ring and a landing pulse, then one Surface per card
 * is placed above it at the same curve point. Layout direction is forced to left-to-right so the
 * pixel offsets are never mirrored.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.ui.theme.CatanColors
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun TabletopFlightOverlay(
    flights: List<FlyingCardSpec>,
    modifier: Modifier = Modifier,
) {
    // Returning before any remember or effect means an empty list drops the progress map, so a
    // later non-empty list starts from a fresh one.
    if (flights.isEmpty()) return

    val density = LocalDensity.current
    val cardW = 28.dp
    val cardH = 38.dp
    // Half sizes in pixels let the offset put the card's centre, not its corner, on the curve
    // point.
    val cardHalfW = with(density) { cardW.toPx() / 2f }
    val cardHalfH = with(density) { cardH.toPx() / 2f }

    // Maps spec id to progress. A value of -1 means the card is waiting through its delay, 0 up to
    // 1 means it is in flight, and a missing key means not started or finished. Both draw loops
    // skip anything outside 0 up to 1.
    val progressMap = remember { mutableStateMapOf<Long, Float>() }

    // Runs again whenever the list changes. A keyed effect whose id leaves the list is cancelled
    // before it reaches its remove, so its entry is pruned here instead.
    LaunchedEffect(flights) {
        val active = flights.map { it.id }.toHashSet()
        progressMap.keys.retainAll(active)
    }

    for (spec in flights) {
        key(spec.id) {
            // Keyed on the id, so recomposition does not restart a flight that is already running,
            // and a new id starts a new one.
            LaunchedEffect(spec.id) {
                // The -1 keeps the card hidden while it waits, rather than drawing it at its start
                // point.
                progressMap[spec.id] = -1f
                if (spec.delayMs > 0) delay(spec.delayMs)
                progressMap[spec.id] = 0f
                animateFrameProgress(
                    durationMillis = spec.durationMs.toInt(),
                    easing = FastOutSlowInEasing,
                ) { p -> progressMap[spec.id] = p }
                // Removing the key after the last frame stops both loops from drawing the card.
                progressMap.remove(spec.id)
            }
        }
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                for (spec in flights) {
                    val t = progressMap[spec.id] ?: continue
                    if (t < 0f || t >= 1f) continue

                    // The control point sits midway across and arcHeightPx above the higher
                    // endpoint, since smaller y is higher on screen. With start (0,400), end
                    // (200,300) and an arc of 100, ctrl is (100,200), and the point at t=0.5 is
                    // (100,275).
                    val ctrl = Offset(
                        (spec.start.x + spec.end.x) / 2f,
                        min(spec.start.y, spec.end.y) - spec.arcHeightPx,
                    )
                    val pos = evalQuadBezier(spec.start, ctrl, spec.end, t)

                    // Trail
                    spec.trailColor?.let { tc ->
                        for (i in 1 until 5) {
                            // Four dots trail behind the card, each 0.045 further back in t and
                            // clamped at the start. Their radii are 6.4, 5.3, 4.2 and 3.1 dp. At
                            // t=0.5 the nearest dot's alpha is 0.78·0.8·0.55, about 0.34.
                            val tBack = (t - i * 0.045f).coerceAtLeast(0f)
                            val backPos = evalQuadBezier(spec.start, ctrl, spec.end, tBack)
                            val aTrail = (1f - i * 0.22f) * (1f - t * 0.4f)
                            drawCircle(
                                color = tc.copy(alpha = aTrail.coerceIn(0f, 1f) * 0.55f),
                                radius = (7.5f - i * 1.1f).dp.toPx(),
                                center = backPos,
                            )
                        }
                    }

                    // Cross paths spark
                    if (spec.showCrossSpark && t in 0.42f..0.64f) {
                        // u maps t from 0.42..0.64 onto 0..1, so the ring grows from 8 to 24 dp as
                        // its alpha drops from 0.9 to 0. At t=0.53 the radius is 16 dp and the
                        // alpha is 0.45.
                        val u = ((t - 0.42f) / 0.22f).coerceIn(0f, 1f)
                        val sparkA = (1f - u) * 0.9f
                        drawCircle(
                            color = CatanColors.brassLight.copy(alpha = sparkA),
                            radius = (8f + u * 16f).dp.toPx(),
                            center = pos,
                            style = Stroke(width = 2.2.dp.toPx()),
                        )
                    }

                    // Landing pulse
                    if (t > 0.84f) {
                        // The pulse covers the last 16% of the flight and is centred on the end
                        // point, not on the card. At t=0.92 it has a radius of 18 dp and an alpha
                        // of 0.425.
                        val p = ((t - 0.84f) / 0.16f).coerceIn(0f, 1f)
                        val a = (1f - p) * 0.85f
                        val landColor = when (val vis = spec.visual) {
                            is FlyingCardVisual.ResourceCard -> CatanColors.resourceColor(vis.resource)
                            FlyingCardVisual.FaceDownCard -> CatanColors.crimsonAlert
                        }
                        drawCircle(
                            color = landColor.copy(alpha = a),
                            radius = (10f + p * 16f).dp.toPx(),
                            center = spec.end,
                            style = Stroke(width = 2.2.dp.toPx()),
                        )
                    }
                }
            }

            // Cards (drawn above canvas)
            for (spec in flights) {
                // Uses the same filter and curve as the canvas loop so each card sits on its own
                // trail. Composing the cards after the Canvas draws them on top.
                val t = progressMap[spec.id] ?: continue
                if (t < 0f || t >= 1f) continue

                val ctrl = Offset(
                    (spec.start.x + spec.end.x) / 2f,
                    min(spec.start.y, spec.end.y) - spec.arcHeightPx,
                )
                val pos = evalQuadBezier(spec.start, ctrl, spec.end, t)
                // sin(πt) is 0 at both ends and 1 at t=0.5, so the card swells to 1.28 times its
                // size mid-flight.
                val swellRaw = sin((t * PI).toFloat())
                val swell = 1f + 0.28f * swellRaw
                // The card fades in over the first 8% and out over the last 12% of the flight. For
                // example, t=0.04 and t=0.94 both give an alpha of 0.5.
                val fade = when {
                    t < 0.08f -> (t / 0.08f).coerceIn(0f, 1f)
                    t > 0.88f -> ((1f - t) / 0.12f).coerceIn(0f, 1f)
                    else -> 1f
                }
                // Horizontal travel is clamped to ±250 px, giving up to ±14° of tilt at launch
                // that eases to 0 on landing. A dx of 125 gives 7° at t=0 and 3.5° at t=0.5.
                val dx = (spec.end.x - spec.start.x).coerceIn(-250f, 250f)
                val tilt = (dx / 250f) * 14f * (1f - t)

                val border = when (spec.visual) {
                    is FlyingCardVisual.ResourceCard -> CatanColors.brassGold
                    FlyingCardVisual.FaceDownCard -> CatanColors.crimsonAlert
                }

                Surface(
                    modifier = Modifier
                        .offset {
                            // Reading pos inside the offset lambda applies it at placement.
                            // Subtracting the half sizes centres the card on the point.
                            IntOffset(
                                (pos.x - cardHalfW).roundToInt(),
                                (pos.y - cardHalfH).roundToInt(),
                            )
                        }
                        .size(cardW, cardH)
                        .graphicsLayer {
                            // graphicsLayer scales and rotates around the layer's centre by
                            // default, so the card stays centred on the curve while it swells and
                            // tilts.
                            scaleX = swell
                            scaleY = swell
                            rotationZ = tilt
                        }
                        .alpha(fade),
                    shape = RoundedCornerShape(6.dp),
                    color = CatanColors.parchmentCream,
                    shadowElevation = 6.dp,
                    border = BorderStroke(1.2.dp, border),
                ) {
                    // The resource art is inset 2 dp so the brass border stays visible, while the
                    // card back fills the whole card.
                    when (val vis = spec.visual) {
                        is FlyingCardVisual.ResourceCard -> {
                            Image(
                                painter = painterResource(resourceDrawableRes(vis.resource)),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(2.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        FlyingCardVisual.FaceDownCard -> {
                            Image(
                                painter = painterResource(R.drawable.card_back),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(5.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Point on the quadratic Bezier curve p0 -> p2 with control point p1 at parameter t.
private fun evalQuadBezier(p0: Offset, p1: Offset, p2: Offset, t: Float): Offset {
    // The Bernstein weights uu, 2ut and tt always sum to 1, so t=0 returns p0 and t=1 returns p2.
    val u = 1f - t
    val tt = t * t
    val uu = u * u
    return Offset(
        p0.x * uu + u * 2f * t * p1.x + p2.x * tt,
        p0.y * uu + 2f * u * t * p1.y + p2.y * tt,
    )
}
