/*
 * Builds Compose pieces for the game's tabletop look: resource icons, resource count chips, cost
 * pills, an animated dice pair, a pressable button and a top bar. resourceDrawableRes picks the
 * drawable that ResourceVectorIcon clips and borders, and both ResourceCardChip and CostPillsRow
 * embed that icon and format numbers through GameTextFormatter.num with the current context.
 * ResourceCardChip and TabletopDicePair keep remembered state across recompositions and drive
 * Animatable values from LaunchedEffect blocks keyed on their inputs, so their animations run only
 * when those keys change. TabletopDicePair draws each die through the private SingleDieFace
 * canvas.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.ui.theme.CatanColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The when is used as an expression with no else branch, so it must cover every ResourceType
 * constant; adding a constant to the enum stops this from compiling until a drawable is mapped
 * here.
 */
fun resourceDrawableRes(resource: ResourceType): Int = when (resource) {
    ResourceType.LUMBER -> R.drawable.res_lumber
    ResourceType.BRICK -> R.drawable.res_brick
    ResourceType.WOOL -> R.drawable.res_wool
    ResourceType.GRAIN -> R.drawable.res_grain
    ResourceType.ORE -> R.drawable.res_ore
}

/**
 * Draws a decorative resource image with no content description; the caller sets its size through
 * the modifier, as the chip passes 28dp and the cost pill 14dp. Clip and border share the same 4dp
 * shape so the border follows the rounded corners, and Crop fills that size without letterboxing.
 */
@Composable
fun ResourceVectorIcon(resource: ResourceType, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(4.dp)

    Image(
        painter = painterResource(resourceDrawableRes(resource)),
        contentDescription = null,
        modifier = modifier
            .clip(shape)
            .border(0.8.dp, CatanColors.walnutDark.copy(alpha = 0.55f), shape),
        contentScale = ContentScale.Crop
    )
}

/**
 * Shows a resource icon, its label and its count, dims itself when empty, and on each count change
 * plays a bounce and a floating signed badge showing how much the count moved.
 */
@Composable
fun ResourceCardChip(
    resource: ResourceType,
    count: Int,
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(12.dp)
    val borderBrush = if (selected) CatanColors.brassLight else CatanColors.brassGold
    // Only an empty, unselected chip is dimmed: count 0 and not selected gives 0.58, while a
    // selected chip stays fully opaque even at zero.
    val alpha = if (count == 0 && !selected) 0.58f else 1f

    // prevCount starts equal to the first count, so the first effect run finds no change and no
    // badge or bounce plays when the chip first appears.
    val prevCount = remember { mutableIntStateOf(count) }
    val delta = remember { mutableIntStateOf(0) }
    // A counter rather than the delta itself keys the badge effect, so two changes in a row with
    // the same delta still restart it; 0 means no change has happened yet.
    val deltaAnimKey = remember { mutableLongStateOf(0L) }
    val bounceScale = remember { Animatable(1f) }
    val deltaAlpha = remember { Animatable(0f) }

    // Example: count goes from 3 to 5, so delta becomes 2, prevCount becomes 5 and the key is
    // bumped. The bounce runs in a child coroutine; if the count changes again, this effect and
    // its child are cancelled and the new run snaps back to 1.12.
    LaunchedEffect(count) {
        if (count != prevCount.intValue) {
            delta.intValue = count - prevCount.intValue
            prevCount.intValue = count
            deltaAnimKey.longValue += 1
            launch {
                bounceScale.snapTo(1.12f)
                bounceScale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 500f))
            }
        }
    }
    // Each new key snaps the badge fully visible, holds it for 650ms, fades it over 380ms and then
    // clears delta. A change during the fade cancels this run and the badge starts again from full
    // opacity.
    LaunchedEffect(deltaAnimKey.longValue) {
        if (deltaAnimKey.longValue == 0L) return@LaunchedEffect
        deltaAlpha.snapTo(1f)
        delay(650)
        deltaAlpha.animateTo(0f, tween(380))
        // Clearing delta after the fade removes the badge from composition through the check
        // below.
        delta.intValue = 0
    }

    // TopStart alignment lets the badge be aligned to the top end separately, so it overlaps the
    // chip without changing its layout size.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { scaleX = bounceScale.value; scaleY = bounceScale.value }
                .alpha(alpha)
                .clip(shape)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
            shape = shape,
            color = CatanColors.parchmentCream,
            shadowElevation = if (selected) 6.dp else 3.dp,
            border = BorderStroke(if (selected) 2.2.dp else 1.2.dp, borderBrush)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ResourceVectorIcon(resource, Modifier.size(28.dp))
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    color = CatanColors.inkDark,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = GameTextFormatter.num(context, count),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = CatanColors.inkDark
                )
            }
        }

        // The badge is dropped once delta is cleared or its alpha is almost zero, so an invisible
        // surface is not kept in the tree.
        if (delta.intValue != 0 && deltaAlpha.value > 0.01f) {
            val positive = delta.intValue > 0
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-6).dp - (10 * (1f - deltaAlpha.value)).dp)
                    .alpha(deltaAlpha.value),
                shape = RoundedCornerShape(8.dp),
                color = if (positive) CatanColors.emeraldConfirm else CatanColors.crimsonAlert,
                shadowElevation = 4.dp,
                border = BorderStroke(1.dp, CatanColors.parchmentCream)
            ) {
                // For a negative delta the minus sign is written here and the magnitude is
                // formatted, so -2 becomes "-" followed by num(2).
                Text(
                    text = if (positive) "+${GameTextFormatter.num(context, delta.intValue)}"
                    else "-${GameTextFormatter.num(context, -delta.intValue)}",
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}

/**
 * Draws one pill per map entry in the map's iteration order; an entry with amount 0 still gets a
 * pill, and an empty map gives an empty row.
 */
@Composable
fun CostPillsRow(cost: Map<ResourceType, Int>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        cost.forEach { (res, amt) ->
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = CatanColors.resourceColor(res).copy(alpha = 0.16f),
                border = BorderStroke(1.dp, CatanColors.resourceColor(res).copy(alpha = 0.45f))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ResourceVectorIcon(res, Modifier.size(14.dp))
                    Text(
                        text = GameTextFormatter.num(context, amt),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = CatanColors.inkDark
                    )
                }
            }
        }
    }
}

/**
 * A new animKey marks a fresh roll and plays the animation; a change in die values under the same
 * key only updates the faces shown.
 */
@Composable
fun TabletopDicePair(die1: Int, die2: Int, animKey: Any?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The shown faces are kept apart from die1 and die2 because they cycle through other values
    // during a roll.
    val displayDie1 = remember { mutableIntStateOf(die1) }
    val displayDie2 = remember { mutableIntStateOf(die2) }
    // lastAnimKey starts equal to animKey, so the first effect run takes the no-animation branch
    // and just shows the given values.
    var lastAnimKey by remember { mutableStateOf(animKey) }
    var tiltForward by remember { mutableStateOf(true) }
    var sevenHighlight by remember { mutableStateOf(false) }

    val diceScale = remember { Animatable(1f) }
    // Tilt rests at 4 degrees, and the two dice are drawn with opposite signs, so they sit slanted
    // away from each other.
    val diceTilt = remember { Animatable(4f) }
    val shakeTrans = remember { Animatable(0f) }

    // The effect restarts when the key or either die changes, which cancels any roll or seven
    // shake still in progress.
    LaunchedEffect(animKey, die1, die2) {
        // A new run cancels a running seven shake, so its highlight and offset are reset first.
        sevenHighlight = false
        shakeTrans.snapTo(0f)
        if (lastAnimKey == animKey) {
            displayDie1.intValue = die1
            displayDie2.intValue = die2
            return@LaunchedEffect
        }
        lastAnimKey = animKey
        tiltForward = !tiltForward
        // tiltForward starts true and is flipped before use, so the first roll swings to -18
        // degrees and settles at -4, and the next roll mirrors that.
        val sign = if (tiltForward) 1f else -1f
        // Scale and tilt run in child coroutines at the same time as the face cycling below.
        launch {
            diceScale.snapTo(0.86f)
            diceScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 420f))
        }
        launch {
            diceTilt.animateTo(18f * sign, tween(120))
            diceTilt.animateTo(4f * sign, spring(dampingRatio = 0.4f, stiffness = 300f))
        }
        // Cycle through a few faces before settling on the rolled values.
        repeat(5) {
            // Example: with die1 3 the frames show 4, 6, 2, 4, 6; with die2 4 the first frame
            // shows 6. For non-negative values the mod and plus one keep each face in 1..6. The
            // five frames at 55ms last about 275ms.
            displayDie1.intValue = ((die1 + it * 2) % 6) + 1
            displayDie2.intValue = ((die2 + it * 3 + 1) % 6) + 1
            delay(55)
        }
        displayDie1.intValue = die1
        displayDie2.intValue = die2
        // On a seven the border turns crimson and the pair shakes through five offsets of 42ms
        // each, then the highlight is held for 280ms before clearing.
        if (die1 + die2 == 7) {
            sevenHighlight = true
            listOf(-6f, 6f, -4f, 4f, 0f).forEach { tx ->
                shakeTrans.animateTo(tx, tween(42))
            }
            delay(280)
            sevenHighlight = false
        }
    }

    // The sum uses the shown faces, so the badge counts along with the cycling values.
    val sum = displayDie1.intValue + displayDie2.intValue
    Surface(
        modifier = modifier.graphicsLayer {
            scaleX = diceScale.value
            scaleY = diceScale.value
            // shakeTrans holds dp values, and multiplying by the layer's density turns them into
            // the pixels translationX needs.
            translationX = shakeTrans.value * density
        },
        shape = RoundedCornerShape(14.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.9f),
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
        border = BorderStroke(
            if (sevenHighlight) 2.dp else 1.5.dp,
            if (sevenHighlight) CatanColors.crimsonAlert else CatanColors.brassGold
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SingleDieFace(value = displayDie1.intValue, rotationDeg = diceTilt.value)
            SingleDieFace(value = displayDie2.intValue, rotationDeg = -diceTilt.value)
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = if (die1 + die2 == 7 && displayDie1.intValue == die1) {
                    CatanColors.crimsonAlert
                } else {
                    CatanColors.brassGold
                },
                shadowElevation = 0.dp
            ) {
                Text(
                    text = GameTextFormatter.num(context, sum),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.ExtraBold,
                    color = if (die1 + die2 == 7 && displayDie1.intValue == die1) {
                        Color.White
                    } else {
                        CatanColors.walnutDark
                    }
                )
            }
        }
    }
}

@Composable
private fun SingleDieFace(value: Int, rotationDeg: Float) {
    Canvas(
        modifier = Modifier
            .size(26.dp)
            .graphicsLayer { rotationZ = rotationDeg }
            .shadow(2.dp, RoundedCornerShape(6.dp))
            .clip(RoundedCornerShape(6.dp))
            .background(
                brush = Brush.linearGradient(
                    listOf(Color(0xFFFFFDF7), Color(0xFFEDE0C4))
                )
            )
            .border(1.dp, CatanColors.parchmentBorder, RoundedCornerShape(6.dp))
    ) {
        val w = size.width
        val h = size.height
        // Pip radius and positions scale with the canvas: at 100px wide the radius is 9.5px, and
        // the columns and rows sit at 26, 50 and 74px.
        val r = w * 0.095f
        val l = w * 0.26f
        val cx = w * 0.5f
        val r2 = w * 0.74f
        val t = h * 0.26f
        val cy = h * 0.5f
        val b = h * 0.74f
        val pipColor = when (value) {
            1, 6 -> CatanColors.crimsonAlert
            else -> CatanColors.walnutDark
        }
        // The local helper reuses the face's colour and radius for every pip.
        fun pip(center: Offset) {
            drawCircle(color = pipColor, radius = r, center = center)
        }
        when (value) {
            1 -> pip(Offset(cx, cy))
            2 -> {
                pip(Offset(l, t))
                pip(Offset(r2, b))
            }
            3 -> {
                pip(Offset(l, t))
                pip(Offset(cx, cy))
                pip(Offset(r2, b))
            }
            4 -> {
                pip(Offset(l, t))
                pip(Offset(r2, t))
                pip(Offset(l, b))
                pip(Offset(r2, b))
            }
            5 -> {
                pip(Offset(l, t))
                pip(Offset(r2, t))
                pip(Offset(cx, cy))
                pip(Offset(l, b))
                pip(Offset(r2, b))
            }
            else -> {
                pip(Offset(l, t))
                pip(Offset(r2, t))
                pip(Offset(l, cy))
                pip(Offset(r2, cy))
                pip(Offset(l, b))
                pip(Offset(r2, b))
            }
        }
    }
}

/**
 * Draws a bevelled button that shrinks slightly while pressed. When disabled it fades the
 * container to 42% and the content to 65% alpha, drops the shadow and ignores clicks.
 */
@Composable
fun TactileGameButton(
    text: String,
    onClick: () -> Unit,
    containerColor: Color,
    contentColor: Color = Color.White,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(12.dp)
    val baseContainer = if (enabled) {
        containerColor
    } else {
        containerColor.copy(alpha = 0.42f)
    }
    val baseContent = if (enabled) {
        contentColor
    } else {
        contentColor.copy(alpha = 0.65f)
    }
    val borderBrush = if (enabled) {
        CatanColors.brassGold.copy(alpha = 0.85f)
    } else {
        CatanColors.parchmentBorder.copy(alpha = 0.4f)
    }

    // The same interaction source goes to clickable and to the pressed-state collector, so the
    // press scale follows the same touches that fire onClick.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The button eases to 0.955 scale only while it is enabled and pressed, and springs back to 1
    // on release.
    val pressScale by animateFloatAsState(
        targetValue = if (enabled && isPressed) 0.955f else 1f,
        animationSpec = spring(stiffness = 400f),
        label = "btnPressScale"
    )

    Surface(
        modifier = modifier
            .heightIn(min = 42.dp)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick
            ),
        color = baseContainer,
        shape = shape,
        border = BorderStroke(1.2.dp, borderBrush),
        shadowElevation = if (enabled) 4.dp else 0.dp,
        tonalElevation = 0.dp
    ) {
        // A white-to-black vertical overlay on top of the container colour gives the raised look,
        // whatever colour the caller passes.
        Box(
            modifier = Modifier
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.18f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.18f)
                        )
                    )
                )
                .padding(horizontal = 8.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = baseContent
                    )
                }
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = baseContent,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Draws a walnut app bar with parchment text and a 2dp brass line beneath it; the back arrow
 * appears only when onBack is given.
 */
@Composable
fun TabletopTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Column {
        TopAppBar(
            title = {
                Text(
                    title,
                    color = CatanColors.parchmentCream,
                    style = MaterialTheme.typography.titleMedium
                )
            },
            navigationIcon = {
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = null,
                            tint = CatanColors.parchmentCream
                        )
                    }
                }
            },
            actions = actions,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = CatanColors.walnutDark,
                actionIconContentColor = CatanColors.brassLight
            )
        )
        // The horizontal gradient is brightest in the middle and fades to 40% brass at both ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            CatanColors.brassGold.copy(alpha = 0.4f),
                            CatanColors.brassLight,
                            CatanColors.brassGold.copy(alpha = 0.4f)
                        )
                    )
                )
        )
    }
}
