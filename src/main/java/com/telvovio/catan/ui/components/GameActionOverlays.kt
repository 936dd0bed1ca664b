/*
 * Draws two overlays for game events: a compact toast card that summarizes one game action, and a
 * full-screen confetti animation for a victory. The toast picks its colors from the payload
 * subtype, then branches on the same subtype again to lay out its content inside one rounded,
 * clickable surface. The confetti builds its particle list and its palette once, then lets an
 * endless 0→1 phase drive every particle's position, sway and spin on a Canvas at each frame. The
 * two composables share no state and can be shown on their own.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CompareArrows
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.ui.theme.CatanColors
import kotlin.math.sin
import kotlin.random.Random

/**
 * Shows one action toast; tapping anywhere on it calls onDismiss, and nothing else here closes it.
 */
@Composable
fun GameActionToastCard(
    payload: ActionToastPayload,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Needed because GameTextFormatter formats numbers and card names through a Context.
    val context = LocalContext.current
    // The accent is always the actor's player color, while the border marks the kind of action:
    // brassGold for both trade kinds, brassLight for development cards and crimsonAlert for
    // steals. The when is used as a value, so a new payload subtype needs a branch here as well as
    // in the content when below.
    val (accentColor, borderColor) = when (payload) {
        is ActionToastPayload.MaritimeTradeToast -> CatanColors.playerColor(payload.actorColor) to CatanColors.brassGold
        is ActionToastPayload.DomesticTradeToast -> CatanColors.playerColor(payload.actorColor) to CatanColors.brassGold
        is ActionToastPayload.DevCardToast -> CatanColors.playerColor(payload.actorColor) to CatanColors.brassLight
        is ActionToastPayload.StealToast -> CatanColors.playerColor(payload.actorColor) to CatanColors.crimsonAlert
    }
    // The same shape goes to clip and to Surface, so the click ripple stays inside the rounded
    // border.
    val toastShape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier
            .clip(toastShape)
            .clickable(onClick = onDismiss),
        shape = toastShape,
        color = CatanColors.walnutDark.copy(alpha = 0.95f),
        border = BorderStroke(1.5.dp, borderColor),
        shadowElevation = 8.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A 10dp dot in the actor's color with a cream ring marks who acted, in front of the
            // kind-specific content.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(accentColor)
                    .border(1.dp, CatanColors.parchmentCream, CircleShape)
            )
            // Each branch adds its items to the same Row, after the dot and spaced 8dp apart.
            when (payload) {
                is ActionToastPayload.MaritimeTradeToast -> {
                    // One line with an ellipsis keeps a long name from pushing the trade chip off
                    // the card.
                    Text(
                        text = payload.actorName,
                        style = MaterialTheme.typography.labelMedium,
                        color = CatanColors.parchmentCream,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = CatanColors.walnutMid
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Shows what the actor gave, for example "4" before the given
                            // resource's icon, in brassLight; the received side follows in
                            // emerald.
                            Text(
                                text = GameTextFormatter.num(context, payload.gaveAmount),
                                style = MaterialTheme.typography.labelSmall,
                                color = CatanColors.brassLight,
                                fontWeight = FontWeight.Bold
                            )
                            ResourceVectorIcon(resource = payload.gave, modifier = Modifier.size(14.dp))
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.CompareArrows,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = CatanColors.brassGold
                            )
                            // The received amount is fixed at 1, so a maritime trade always reads
                            // "gaveAmount X ⇄ 1 Y".
                            Text(
                                text = GameTextFormatter.num(context, 1),
                                style = MaterialTheme.typography.labelSmall,
                                color = CatanColors.emeraldConfirm,
                                fontWeight = FontWeight.Bold
                            )
                            ResourceVectorIcon(resource = payload.received, modifier = Modifier.size(14.dp))
                        }
                    }
                }
                is ActionToastPayload.DomesticTradeToast -> {
                    Icon(
                        imageVector = Icons.Default.SwapHoriz,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = CatanColors.brassLight
                    )
                    // The itemized chip appears only when both sides have entries; a one-sided or
                    // empty trade shows payload.message as text.
                    if (payload.gave.isNotEmpty() && payload.received.isNotEmpty()) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = CatanColors.walnutMid
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Each entry destructures into a resource and an amount, so every
                                // resource gets its own number and icon, drawn in the order the
                                // collection iterates.
                                payload.gave.forEach { (res, amt) ->
                                    Text(
                                        text = GameTextFormatter.num(context, amt),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = CatanColors.brassLight,
                                        fontWeight = FontWeight.Bold
                                    )
                                    ResourceVectorIcon(resource = res, modifier = Modifier.size(13.dp))
                                }
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.CompareArrows,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = CatanColors.brassGold
                                )
                                // The received side uses the same layout as the given side, in
                                // emeraldConfirm, matching the maritime chip.
                                payload.received.forEach { (res, amt) ->
                                    Text(
                                        text = GameTextFormatter.num(context, amt),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = CatanColors.emeraldConfirm,
                                        fontWeight = FontWeight.Bold
                                    )
                                    ResourceVectorIcon(resource = res, modifier = Modifier.size(13.dp))
                                }
                            }
                        }
                    } else {
                        Text(
                            text = payload.message,
                            style = MaterialTheme.typography.labelMedium,
                            color = CatanColors.parchmentCream,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                is ActionToastPayload.DevCardToast -> {
                    Icon(
                        imageVector = Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = CatanColors.brassLight
                    )
                    // The card name is looked up even when detail replaces it in the line below.
                    val cardTitle = GameTextFormatter.devCardName(context, payload.cardType)
                    // A non-null detail takes priority; otherwise the line reads "actorName · card
                    // title".
                    val line = payload.detail
                        ?: "${payload.actorName} · $cardTitle"
                    Text(
                        text = line,
                        style = MaterialTheme.typography.labelMedium,
                        color = CatanColors.brassLight,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                is ActionToastPayload.StealToast -> {
                    // Steals use fixed color literals for the icon and text rather than
                    // CatanColors entries.
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = Color(0xFFFCA5A5)
                    )
                    Text(
                        text = payload.message,
                        style = MaterialTheme.typography.labelMedium,
                        color = Color(0xFFFECACA),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Fills its bounds with 52 falling, swaying, spinning rectangles that loop for as long as it is
 * composed.
 */
@Composable
fun VictoryConfettiOverlay(winnerColor: PlayerColor, modifier: Modifier = Modifier) {
    // Fixed seed so the confetti layout is the same on every victory
    val particles = remember {
        // Ranges drawn here: speed 0.65–1.4, sway amplitude 14–38 px, sway frequency 1.5–4 cycles
        // per fall, width 6–12 dp, height 10–18 dp, spin 180–720 degrees per fall, and colorIndex
        // 0–4.
        val rnd = Random(42)
        // remember has no keys, so the same list survives recomposition and even a new winner
        // color does not regenerate it.
        List(52) {
            ConfettiParticle(
                xFrac = rnd.nextFloat(),
                startOffset = rnd.nextFloat(),
                speed = 0.65f + rnd.nextFloat() * 0.75f,
                swayAmp = 14f + rnd.nextFloat() * 24f,
                swayFreq = 1.5f + rnd.nextFloat() * 2.5f,
                widthDp = 6f + rnd.nextFloat() * 6f,
                heightDp = 10f + rnd.nextFloat() * 8f,
                spinDeg = 180f + rnd.nextFloat() * 540f,
                colorIndex = rnd.nextInt(5)
            )
        }
    }

    // The palette rebuilds only when winnerColor changes; index 3 is the winner's color. It must
    // keep five entries, because colorIndex can be as high as 4.
    val palette = remember(winnerColor) {
        listOf(
            CatanColors.brassLight,
            CatanColors.brassGold,
            CatanColors.parchmentCream,
            CatanColors.playerColor(winnerColor),
            CatanColors.emeraldConfirm
        )
    }

    val infinite = rememberInfiniteTransition(label = "victoryConfetti")
    // The phase goes linearly from 0 to 1 every 4800 ms and then restarts at 0.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "confettiPhase"
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        particles.forEach { p ->
            val localT = (phase * p.speed + p.startOffset) % 1f
            // Maps progress to the range -30 to height + 30 px, so pieces start above the top edge
            // and leave below the bottom. With a height of 1000 and localT 0.3, y = -30 + 0.3 ×
            // 1060 = 288.
            val y = -30f + localT * (size.height + 60f)
            // A sine of progress gives swayFreq full side-to-side cycles per fall; the amplitude
            // is in raw pixels, not dp.
            val sway = sin((localT * Math.PI * 2f * p.swayFreq).toFloat()) * p.swayAmp
            // xFrac fixes a column as a fraction of the current width, so the pattern scales when
            // the canvas is resized.
            val x = p.xFrac * size.width + sway
            // Sizes are stored in dp and turned into pixels here, so pieces keep the same physical
            // size at any density.
            val pw = p.widthDp.dp.toPx()
            val ph = p.heightDp.dp.toPx()
            val color = palette[p.colorIndex]
            // The rotation grows linearly with the fall, reaching spinDeg when the piece leaves
            // the bottom.
            val angle = p.spinDeg * localT
            // Rotating about the piece's own center makes it spin in place rather than orbit the
            // canvas origin.
            withTransform({
                rotate(degrees = angle, pivot = Offset(x, y))
            }) {
                // The rectangle is centered on (x, y) and drawn at 0.88 alpha so the content
                // underneath stays faintly visible.
                drawRect(
                    color = color.copy(alpha = 0.88f),
                    topLeft = Offset(x - pw / 2f, y - ph / 2f),
                    size = Size(pw, ph)
                )
            }
        }
    }
}

/** One confetti piece with a horizontal sway. */
private data class ConfettiParticle(
    val xFrac: Float,
    val startOffset: Float,
    val speed: Float,
    val swayAmp: Float,
    val swayFreq: Float,
    val widthDp: Float,
    val heightDp: Float,
    val spinDeg: Float,
    val colorIndex: Int,
)
