/*
 * Shows a full-screen overlay that flips a card to reveal either a development card or a special
 * award, then closes itself. A LaunchedEffect keyed to the event id drives three float states
 * (flip angle, scale, overlay alpha) through a timed sequence. Each recomposition reads those
 * states to pick the back or front face, tint the scrim and fade the sunburst. A separate infinite
 * transition keeps the rays turning and sweeps a foil shimmer over the art. onDismiss runs when
 * the sequence ends or when the scrim is tapped.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.ui.theme.CatanColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Maps each DevCardType to its card art for the front face; the when has no else, so adding an
 * enum value fails to compile until a branch is added here.
 */
fun devCardDrawableRes(type: DevCardType): Int = when (type) {
    DevCardType.KNIGHT           -> R.drawable.card_dev_knight
    DevCardType.VICTORY_POINT    -> R.drawable.card_dev_vp
    DevCardType.ROAD_BUILDING    -> R.drawable.card_dev_road_building
    DevCardType.YEAR_OF_PLENTY   -> R.drawable.card_dev_year_of_plenty
    DevCardType.MONOPOLY         -> R.drawable.card_dev_monopoly
}

/**
 * With a null event nothing is composed; otherwise the overlay plays its full reveal and calls
 * onDismiss at the end or on a tap.
 */
@Composable
fun CardRevealOverlay(
    event: CardRevealEvent?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This early return comes before any remember call, so a null event composes nothing and the
    // next non-null event starts with fresh state.
    if (event == null) return
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // The event id keys the remembered states and the effect, so a new id restarts the reveal,
    // while a new event with the same id would keep the current progress.
    val eventKey = event.id

    // Animation state — keyed to event so each new reveal restarts
    val cardFlip = remember(eventKey) { mutableFloatStateOf(0f) }
    // Starting at 0.68 lets the pop grow the card to full size, since 0.68 + 0.32 × 1 = 1.0.
    val cardScale = remember(eventKey) { mutableFloatStateOf(0.68f) }
    // Alpha starts at 0 so the first frame is invisible and the fade-in has no flash.
    val overlayAlpha = remember(eventKey) { mutableFloatStateOf(0f) }

    // Fade-in (220 ms) and pop (260 ms) run as child jobs beside the 820 ms flip, so the card
    // turns while it appears; at t = 0.5 the flip reaches 90°, where the face swaps.
    LaunchedEffect(eventKey) {
        // Fade in overlay in parallel with the flip
        val fadeIn = launch {
            animateFrameProgress(durationMillis = 220, easing = FastOutSlowInEasing) { t ->
                overlayAlpha.floatValue = t
            }
        }
        val pop = launch {
            animateFrameProgress(durationMillis = 260, easing = FastOutSlowInEasing) { t ->
                cardScale.floatValue = 0.68f + 0.32f * t
            }
        }
        // Card flip over ~820ms
        animateFrameProgress(durationMillis = 820, easing = FastOutSlowInEasing) { t ->
            cardFlip.floatValue = 180f * t
        }
        // Joining both jobs makes sure the hold starts only after every entry animation has
        // finished, even though they are shorter than the flip.
        fadeIn.join()
        pop.join()
        // After flip completes, hold briefly then fade out
        val holdMs = when (event) {
            is CardRevealEvent.DevCardReveal -> 2100L
            is CardRevealEvent.SpecialAwardReveal -> 2600L
        }
        // Total time is flip + hold + fade-out: 820 + 2100 + 260 = 3180 ms for a development card
        // and 820 + 2600 + 260 = 3680 ms for an award.
        delay(holdMs)
        // The card's alpha also reads overlayAlpha, so the card fades out together with the scrim
        // and rays.
        animateFrameProgress(durationMillis = 260, easing = FastOutSlowInEasing) { t ->
            overlayAlpha.floatValue = 1f - t
        }
        // If the key changes or the overlay leaves composition first, cancellation stops the
        // effect at a suspension point, and this call is never reached.
        onDismiss()
    }

    // Sunburst rotation (applies to both card back and face)
    val infinite = rememberInfiniteTransition(label = "revealSunburst")
    // One linear turn every 9 s that restarts at 0°; because 360° and 0° look the same, the
    // restart is not visible.
    val sunburstRotation by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(9000, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "rayAngle"
    )
    // The shimmer runs from −120 to 420 in 1.4 s; the art is about 200 dp wide, so the band starts
    // and ends off the art.
    val shimmer by infinite.animateFloat(
        initialValue = -120f, targetValue = 420f,
        animationSpec = infiniteRepeatable(animation = tween(1400, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "foilShimmer"
    )

    // Below 90° of flip, show the back; from 90° on, show the front
    val showFront = cardFlip.floatValue >= 90f

    // The player colour of the actor or award holder tints the front border and the headline dot.
    val accentColor = when (event) {
        is CardRevealEvent.DevCardReveal -> CatanColors.playerColor(event.actorColor)
        is CardRevealEvent.SpecialAwardReveal -> CatanColors.playerColor(event.holder.color)
    }

    // The scrim peaks at 42 % black (overlayAlpha 1 × 0.42); a null indication means the
    // tap-to-dismiss shows no ripple.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = overlayAlpha.floatValue * 0.42f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        // Sunburst rays
        Canvas(modifier = Modifier.size(320.dp).alpha(overlayAlpha.floatValue * (if (showFront) 0.90f else 0.40f))) {
            // The canvas is 320 dp, so outerR is 160 dp and the rays reach its edge; the canvas
            // above draws at 40 % behind the back and 90 % once the front shows.
            val cx = size.width / 2f; val cy = size.height / 2f
            val outerR = size.minDimension * 0.50f
            // The radial glow fades from translucent brass at the centre to transparent at outerR,
            // under the rays.
            drawCircle(brush = Brush.radialGradient(colors = listOf(CatanColors.brassLight.copy(alpha = 0.40f), Color.Transparent), center = Offset(cx, cy), radius = outerR), radius = outerR, center = Offset(cx, cy))
            val rayCount = 12
            // Half-width of each ray: 10° in radians
            val sweepRad = 0.17453292f
            // Each ray is a triangle from the centre to two rim points at ±10°, so it is 20° wide
            // with 10° gaps between rays spaced 30° apart.
            for (i in 0 until rayCount) {
                // At zero rotation, ray i = 3 sits at 90°, with rim points at 80° and 100°; with y
                // pointing down, that ray points straight down.
                val baseAngle = ((i * (360f / rayCount) + sunburstRotation) * PI / 180.0).toFloat()
                val path = Path().apply {
                    moveTo(cx, cy)
                    lineTo(cx + cos(baseAngle - sweepRad) * outerR, cy + sin(baseAngle - sweepRad) * outerR)
                    lineTo(cx + cos(baseAngle + sweepRad) * outerR, cy + sin(baseAngle + sweepRad) * outerR)
                    close()
                }
                // At 16 % alpha, the rays stay faint over the glow.
                drawPath(path, CatanColors.brassLight.copy(alpha = 0.16f))
            }
        }

        // Card with 3D flip
        Box(
            modifier = Modifier
                .width(216.dp)
                .graphicsLayer {
                    scaleX = cardScale.floatValue; scaleY = cardScale.floatValue
                    // cardFlip goes 0→180°, so by the end the card shows its reverse side, which
                    // the front face's own −180° turn cancels.
                    rotationY = cardFlip.floatValue
                    // Scaling the camera distance by density keeps the perspective depth of the
                    // flip alike across screen densities.
                    cameraDistance = density.density * 12f
                }
                .alpha(overlayAlpha.floatValue),
            contentAlignment = Alignment.TopStart
        ) {
            // At 90° the card is edge-on, so swapping faces there cannot be seen.
            if (!showFront) {
                // Card back face
                Surface(
                    modifier = Modifier.fillMaxWidth().aspectRatio(0.75f),
                    shape = RoundedCornerShape(18.dp),
                    color = CatanColors.walnutDark,
                    shadowElevation = 14.dp,
                    border = BorderStroke(2.5.dp, CatanColors.brassGold)
                ) {}
            } else {
                // Card front face — rotated 180° so it reads correctly after the flip
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer { rotationY = -180f },
                    shape = RoundedCornerShape(18.dp),
                    color = CatanColors.parchmentCream,
                    shadowElevation = 14.dp,
                    border = BorderStroke(2.5.dp, accentColor)
                ) {
                    // Card metadata
                    val title = when (event) {
                        is CardRevealEvent.DevCardReveal -> GameTextFormatter.devCardName(ctx, event.cardType)
                        is CardRevealEvent.SpecialAwardReveal -> stringResource(event.awardType.titleRes)
                    }
                    // Victory point cards and awards show their star value (+1, +2) in the badge;
                    // other development cards show a generic label.
                    val badge = when (event) {
                        is CardRevealEvent.DevCardReveal -> if (event.cardType == DevCardType.VICTORY_POINT) "+${GameTextFormatter.num(ctx, 1)} ★" else stringResource(R.string.dev_card)
                        is CardRevealEvent.SpecialAwardReveal -> "+${GameTextFormatter.num(ctx, 2)} ★"
                    }
                    // Awards supply their own drawable, while development cards go through
                    // devCardDrawableRes.
                    val artRes = when (event) {
                        is CardRevealEvent.DevCardReveal -> devCardDrawableRes(event.cardType)
                        is CardRevealEvent.SpecialAwardReveal -> event.awardType.drawableRes
                    }

                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(CatanColors.walnutDark, CatanColors.walnutMid))).padding(horizontal = 12.dp, vertical = 9.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weight lets the title take the leftover width, so a long title
                            // is cut with an ellipsis and the badge keeps its size.
                            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = CatanColors.parchmentCream, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.width(6.dp))
                            Surface(shape = RoundedCornerShape(7.dp), color = CatanColors.brassGold) {
                                Text(badge, modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall, color = CatanColors.walnutDark, fontWeight = FontWeight.Bold)
                            }
                        }

                        // Clip comes before the border, so the art and the shimmer stay inside the
                        // rounded 0.86 frame.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(8.dp).aspectRatio(0.86f).clip(RoundedCornerShape(12.dp)).border(1.5.dp, CatanColors.brassGold, RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Crop fills the frame and trims art whose ratio differs.
                            Image(painter = painterResource(artRes), contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            // The band runs from (shimmer−70, 0) to (shimmer+70, 220) in dp,
                            // turned into pixels by the density. As shimmer sweeps from −120 to
                            // 420, the diagonal highlight crosses the art left to right.
                            Box(modifier = Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color.Transparent, CatanColors.brassLight.copy(alpha = 0.36f), Color.Transparent), Offset((shimmer - 70f) * density.density, 0f), Offset((shimmer + 70f) * density.density, 220f * density.density))))
                        }

                        // The footer's warm band holds the headline row and the subtitle, 3 dp
                        // apart.
                        Column(modifier = Modifier.fillMaxWidth().background(CatanColors.parchmentWarm).padding(horizontal = 12.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // Development cards headline the actor's name; awards format the
                            // holder's name with metricValue.
                            val headline = when (event) {
                                is CardRevealEvent.DevCardReveal -> event.actorName
                                is CardRevealEvent.SpecialAwardReveal -> when (event.awardType) {
                                    SpecialAwardType.LONGEST_ROAD -> stringResource(R.string.award_longest_road_holder, event.holder.displayName, GameTextFormatter.num(ctx, event.metricValue))
                                    SpecialAwardType.LARGEST_ARMY -> stringResource(R.string.award_largest_army_holder, event.holder.displayName, GameTextFormatter.num(ctx, event.metricValue))
                                }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // An 11 dp dot in the accent colour ties the headline to the
                                // player.
                                Box(modifier = Modifier.size(11.dp).clip(CircleShape).background(accentColor).border(1.dp, CatanColors.walnutDark, CircleShape))
                                Text(headline, style = MaterialTheme.typography.labelLarge, color = CatanColors.walnutDark, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // A null subtitle falls back to the card's standard description.
                            val sub = when (event) {
                                is CardRevealEvent.DevCardReveal -> event.subtitle ?: GameTextFormatter.devCardDesc(ctx, event.cardType)
                                is CardRevealEvent.SpecialAwardReveal -> stringResource(R.string.award_claimed_banner, event.holder.displayName, stringResource(event.awardType.titleRes))
                            }
                            // Capped at two lines, the footer height stays bounded, and longer
                            // text ends in an ellipsis.
                            Text(sub, style = MaterialTheme.typography.bodySmall, color = CatanColors.inkMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}
