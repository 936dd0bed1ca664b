/*
 * Draws the two special awards, longest road and largest army, in four forms: a full card, a
 * two-thumbnail dock, a 16 by 20 dp icon and a claim banner. Each form takes a SpecialAwardType
 * for its artwork and title. Where a holder is shown, its PublicPlayerInfo color tints borders and
 * dots, and a null holder means the award is unclaimed, which dims the card and dock artwork.
 * Numbers go through GameTextFormatter.num with the current Context, which is why several
 * composables read LocalContext and hand it to the small badge composables at the end. The dock
 * remembers a signature and a scale so it can pulse when award data changes, and the banner runs
 * an endless shimmer.
 */
package com.telvovio.catan.ui.components

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Large holder-aware special award card.
 *
 * States:
 *  - UNCLAIMED: parchment body, walnut header, dimmed artwork with an overlay badge.
 *  - CLAIMED:   player-colored border, full-color artwork and holder details.
 */
@Composable
fun SpecialAwardCard(
    type: SpecialAwardType,
    holder: PublicPlayerInfo?,
    metricValue: Int,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Read once here so both the header badge and the holder line format numbers with the same
    // Context.
    val context = LocalContext.current
    // The claimed state depends only on whether a holder exists; metricValue does not affect it,
    // so a holder with value 0 still renders as claimed.
    val isClaimed = holder != null
    // Null when unclaimed, which lets the next line fall back to brass gold for the outer border.
    val holderColor = holder?.let { CatanColors.playerColor(it.color) }
    val cardBorderColor = holderColor ?: CatanColors.brassGold
    // The compact flag switches nearly every size in this card, here 12 dp corners against 14 dp,
    // so a compact card keeps the same structure at tighter spacing.
    val cardShape = RoundedCornerShape(if (compact) 12.dp else 14.dp)

    // A claimed card is lifted higher, 6 dp of shadow against 2 dp, and gets a thicker 2 dp border
    // in the holder's color.
    Surface(
        modifier = modifier,
        shape = cardShape,
        color = CatanColors.parchmentCream,
        shadowElevation = if (isClaimed) 6.dp else 2.dp,
        border = BorderStroke(if (isClaimed) 2.dp else 1.5.dp, cardBorderColor),
    ) {
        // Three stacked sections fill the width: header strip, artwork panel, bottom strip.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Header strip
            val headerBrush = if (isClaimed) {
                // The claimed header uses full-opacity walnut; the unclaimed branch below uses
                // lighter walnut tones at 85 percent alpha so it reads as inactive.
                Brush.horizontalGradient(listOf(CatanColors.walnutDark, CatanColors.walnutMid))
            } else {
                Brush.horizontalGradient(
                    listOf(CatanColors.walnutMid.copy(alpha = 0.85f), CatanColors.walnutLight.copy(alpha = 0.85f))
                )
            }
            // SpaceBetween plus the weighted title pushes the badge to the right edge whatever the
            // title length.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(headerBrush)
                    .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 5.dp else 7.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take all width left after the badge, so a long
                // localized title ellipsizes instead of squeezing the badge out.
                Text(
                    text = stringResource(type.titleRes),
                    color = CatanColors.parchmentCream,
                    fontWeight = FontWeight.Bold,
                    style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Keeps at least 4 dp between an ellipsized title and the badge.
                Spacer(Modifier.width(4.dp))
                // The brass pill behind the badge text; the padding lives inside
                // SpecialAwardCardBadge, so the pill hugs the text.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = CatanColors.brassGold,
                ) {
                    // Shown in both states, so an unclaimed award still advertises its value.
                    SpecialAwardCardBadge(context)
                }
            }

            // ── Artwork panel
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(if (compact) 5.dp else 7.dp)
                    .aspectRatio(if (compact) 1.25f else 0.92f)
                    .clip(RoundedCornerShape(if (compact) 8.dp else 10.dp))
                    .border(
                        1.2.dp,
                        CatanColors.brassGold.copy(alpha = if (isClaimed) 0.9f else 0.5f),
                        RoundedCornerShape(if (compact) 8.dp else 10.dp),
                    ),
            ) {
                // Crop fills the panel whatever the drawable's own ratio, trimming edges rather
                // than letterboxing.
                Image(
                    painter = painterResource(type.drawableRes),
                    contentDescription = stringResource(type.titleRes),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(if (isClaimed) 1f else 0.55f),
                )

                // Children of a Box draw in order, so the tint covers the dimmed artwork and the
                // badge then sits on top of both, centered.
                if (!isClaimed) {
                    // Not-claimed overlay tint + badge
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(CatanColors.walnutDark.copy(alpha = 0.28f)),
                    )
                    // The dark, mostly opaque backing keeps the badge text readable over any
                    // artwork.
                    Surface(
                        modifier = Modifier.align(Alignment.Center),
                        shape = RoundedCornerShape(8.dp),
                        color = CatanColors.walnutDark.copy(alpha = 0.84f),
                        border = BorderStroke(1.dp, CatanColors.brassGold.copy(alpha = 0.7f))
                    ) {
                        // Padding and styling live inside this badge composable, so the Surface
                        // sizes to it.
                        SpecialAwardCardUnclaimedBadge()
                    }
                }
            }

            // ── Bottom strip
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CatanColors.parchmentWarm)
                    .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 5.dp else 7.dp),
            ) {
                // Tests holder directly rather than isClaimed because Kotlin smart-casts holder to
                // non-null only from a direct null check, which the accesses below need.
                if (holder != null) {
                    // Shows the holder's color dot followed by one line of holder text.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Color dot
                        Box(
                            modifier = Modifier
                                .size(if (compact) 9.dp else 11.dp)
                                .clip(CircleShape)
                                .background(CatanColors.playerColor(holder.color))
                                .border(1.dp, CatanColors.walnutDark, CircleShape)
                        )
                        // The when has no else branch, so adding a SpecialAwardType entry will
                        // stop this from compiling until a matching string is chosen here and in
                        // the banner.
                        val holderText = when (type) {
                            // The format string receives the display name and the formatted
                            // metric; for example a holder with metricValue 7 gets "7" through
                            // GameTextFormatter.num as its second argument.
                            SpecialAwardType.LONGEST_ROAD ->
                                stringResource(R.string.award_longest_road_holder, holder.displayName, GameTextFormatter.num(context, metricValue))
                            SpecialAwardType.LARGEST_ARMY ->
                                stringResource(R.string.award_largest_army_holder, holder.displayName, GameTextFormatter.num(context, metricValue))
                        }
                        // A single line with ellipsis, so a long display name is cut rather than
                        // making the strip taller.
                        Text(
                            text = holderText,
                            color = CatanColors.inkDark,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                } else {
                    // When unclaimed, the strip shows the award's requirement text in muted ink
                    // instead of a holder.
                    Text(
                        text = stringResource(type.requirementRes),
                        color = CatanColors.inkMuted,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// ─── Compact HUD Dock ────────────────────────────────────────────────────────

/**
 * Compact HUD dock showing two mini-thumbnails side by side.
 * Tappable.
 * Triggers a brief pulse-bump when holder or metricValue changes.
 */
@Composable
fun SpecialAwardsHudDock(
    longestRoadHolder: PublicPlayerInfo?,
    longestRoadLength: Int,
    largestArmyHolder: PublicPlayerInfo?,
    largestArmySize: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Packs both holders' ids and both values into one string, for example "3_6_null_2" when
    // player 3 holds the road at length 6 and nobody holds the army. A missing holder prints
    // "null", and a length change alone also changes the signature.
    val stateSig = "${longestRoadHolder?.id}_${longestRoadLength}_${largestArmyHolder?.id}_$largestArmySize"
    // Seeded with the first signature so the initial launch below finds them equal and does not
    // pulse on first display.
    var prevSig by remember { mutableStateOf(stateSig) }
    // Scale factor for the whole dock, resting at 1.
    val dockPulse = remember { Animatable(1f) }
    // Relaunches only when the signature changes; a relaunch cancels any pulse still running and
    // starts a new one.
    LaunchedEffect(stateSig) {
        if (stateSig == prevSig) return@LaunchedEffect
        prevSig = stateSig
        // Jumps to 12 percent larger, then springs back. A damping ratio of 0.5 is underdamped, so
        // it overshoots below 1 before settling and gives a bump.
        dockPulse.snapTo(1.12f)
        dockPulse.animateTo(1f, spring(dampingRatio = 0.50f, stiffness = 1500f))
    }

    // Scaling through graphicsLayer changes only drawing, not layout size, so the pulse does not
    // shift nearby UI. The clip comes before clickable so the touch ripple stays within the
    // rounded corners.
    Surface(
        modifier = modifier
            .graphicsLayer { scaleX = dockPulse.value; scaleY = dockPulse.value }
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.90f),
        shadowElevation = 6.dp,
        border = BorderStroke(1.2.dp, CatanColors.brassGold),
    ) {
        // Longest road on the left, largest army on the right.
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color and value are both passed as null when there is no holder, so the thumb shows
            // its unclaimed look.
            AwardMiniThumb(
                type = SpecialAwardType.LONGEST_ROAD,
                holderColor = longestRoadHolder?.color,
                metricValue = longestRoadHolder?.let { longestRoadLength },
            )
            // Same pattern as the road thumb, with the army holder and size.
            AwardMiniThumb(
                type = SpecialAwardType.LARGEST_ARMY,
                holderColor = largestArmyHolder?.color,
                metricValue = largestArmyHolder?.let { largestArmySize },
            )
        }
    }
}

/**
 * Fixed 34 by 44 dp tile: artwork with a value strip along the bottom. Passing a null holderColor
 * selects the unclaimed style.
 */
@Composable
private fun AwardMiniThumb(
    type: SpecialAwardType,
    holderColor: PlayerColor?,
    metricValue: Int?,
) {
    // Needed only to format the metric number.
    val context = LocalContext.current
    // Claimed status is taken from the color alone; metricValue is not checked.
    val isClaimed = holderColor != null
    // Unclaimed thumbs get a faint brass border; claimed ones take the player color at 2 dp.
    val borderColor = holderColor?.let { CatanColors.playerColor(it) } ?: CatanColors.brassGold.copy(alpha = 0.55f)
    // The background shows through the dimmed artwork, because unclaimed art is drawn at 45
    // percent alpha.
    Box(
        modifier = Modifier
            .size(34.dp, 44.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(CatanColors.walnutMid)
            .border(if (isClaimed) 2.dp else 1.dp, borderColor, RoundedCornerShape(7.dp)),
    ) {
        // Fills the tile and sits under the value strip, which is drawn after it.
        Image(
            painter = painterResource(type.drawableRes),
            contentDescription = stringResource(type.titleRes),
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (isClaimed) 1f else 0.45f),
        )
        // Tiny value strip at bottom
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(CatanColors.walnutDark.copy(alpha = 0.85f))
                .padding(vertical = 1.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A null value shows an em dash; brighter brass text marks a claimed award.
            Text(
                text = metricValue?.let { GameTextFormatter.num(context, it) } ?: "—",
                color = if (isClaimed) CatanColors.brassLight else CatanColors.parchmentWarm.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

// ─── Mini award card ────────────────────────────────────────────────────────

/**
 * Tiny card thumbnail (no badges, no header).
 * Shows artwork with a brass border only. 16 x 20 dp.
 */
@Composable
fun MiniAwardCardIcon(
    type: SpecialAwardType,
    modifier: Modifier = Modifier,
) {
    // The fixed 16 by 20 dp size is added after the caller's modifier; clip and border share the
    // same 3 dp shape so the border follows the clipped corners.
    Box(
        modifier = modifier
            .size(16.dp, 20.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(1.dp, CatanColors.brassGold, RoundedCornerShape(3.dp)),
    ) {
        // The title doubles as the accessibility description, matching the other forms.
        Image(
            painter = painterResource(type.drawableRes),
            contentDescription = stringResource(type.titleRes),
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

// ─── Claim Banner ────────────────────────────────────────────────────────────

@Composable
fun SpecialAwardClaimBanner(
    type: SpecialAwardType,
    holder: PublicPlayerInfo,
    metricValue: Int,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used by the claim badge and the metric formatting below.
    val context = LocalContext.current
    // The holder is non-null in this banner, so the color is always a player color and never the
    // brass fallback.
    val holderColor = CatanColors.playerColor(holder.color)

    // Shimmer sweep animation
    val shimmerTransition = rememberInfiniteTransition(label = "awardShimmer")
    // Moves linearly from -80 to 180 every 1400 ms, then jumps back. The gradient below uses these
    // as pixel offsets, not dp.
    val shimmerOffset by shimmerTransition.animateFloat(
        initialValue = -80f,
        targetValue = 180f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerX",
    )

    // Tapping anywhere on the banner calls onDismiss; the clip keeps the ripple inside the 18 dp
    // corners.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onDismiss),
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.96f),
        shadowElevation = 10.dp,
        border = BorderStroke(2.dp, CatanColors.brassGold),
    ) {
        // Artwork on the left, text column on the right.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Artwork with holder-color ring + shimmer
            Box(
                modifier = Modifier
                    .size(48.dp, 60.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .border(2.dp, holderColor, RoundedCornerShape(9.dp)),
            ) {
                // Drawn first so the shimmer box draws over it.
                Image(
                    painter = painterResource(type.drawableRes),
                    contentDescription = stringResource(type.titleRes),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                // Shimmer sweep
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    CatanColors.brassLight.copy(alpha = 0.38f),
                                    Color.Transparent,
                                ),
                                start = Offset(shimmerOffset - 40f, 0f),
                                end = Offset(shimmerOffset + 40f, 120f),
                            ),
                        ),
                )
            }

            // weight(1f, fill = false) caps the column at the remaining width without forcing it
            // to fill, so short text stays compact and long text wraps or ellipsizes.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f, fill = false),
            ) {
                // Row 1: holder dot + claim text
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The player color dot, ringed in cream so it stands out on the dark walnut
                    // background.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(holderColor)
                            .border(1.dp, CatanColors.parchmentCream, CircleShape),
                    )
                    // Gets the holder's name and the award title; up to two lines are allowed
                    // because this sentence is longer than the card's one-liners.
                    Text(
                        text = stringResource(R.string.award_claimed_banner, holder.displayName, stringResource(type.titleRes)),
                        color = CatanColors.parchmentCream,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Row 2: badge + metric holder text
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Brass pill around the same value badge the card shows in its header.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = CatanColors.brassGold,
                    ) {
                        // A separate composable from the card's badge, with wider padding and no
                        // line limit.
                        SpecialAwardClaimBadge(context)
                    }
                    // Duplicates the card's holder-text choice; both places must change together
                    // when award types change.
                    val holderText = when (type) {
                        SpecialAwardType.LONGEST_ROAD ->
                            stringResource(R.string.award_longest_road_holder, holder.displayName, GameTextFormatter.num(context, metricValue))
                        SpecialAwardType.LARGEST_ARMY ->
                            stringResource(R.string.award_largest_army_holder, holder.displayName, GameTextFormatter.num(context, metricValue))
                    }
                    // Brass text on walnut, one line with ellipsis.
                    Text(
                        text = holderText,
                        color = CatanColors.brassLight,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** The "+2 ★" badge shown on a special award card. */
@Composable
internal fun SpecialAwardCardBadge(context: Context) {
    // Builds the text from a plus sign, the number 2 formatted by GameTextFormatter.num, a space
    // and a star character, kept to one line so the header strip stays one row high.
    Text(
        text = "+" + GameTextFormatter.num(context, 2) + " \u2605",
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = CatanColors.walnutDark,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** The "+2 ★" badge shown in the special award claim banner. */
@Composable
internal fun SpecialAwardClaimBadge(context: Context) {
    // Same text as the card badge but with roomier padding and no maxLines, so it can wrap if
    // space runs out.
    Text(
        text = "+" + GameTextFormatter.num(context, 2) + " \u2605",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = CatanColors.walnutDark,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** The "unclaimed" badge over the dimmed artwork of an award nobody holds. */
@Composable
internal fun SpecialAwardCardUnclaimedBadge() {
    // Cream bold text on the dark overlay Surface supplied by the caller.
    Text(
        text = stringResource(R.string.award_unclaimed),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = CatanColors.parchmentCream,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}
