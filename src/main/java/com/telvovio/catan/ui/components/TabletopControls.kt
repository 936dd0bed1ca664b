/*
 * Stateless Compose pieces that give the menu screens their tabletop look, all painted from
 * CatanColors. Each takes its state and its click handlers from the caller. The emoji badge is the
 * exception: it remembers its own scale animation, keyed by the event id. The selectable pieces
 * use Material3's selectable Surface, so they report selection for accessibility while the caller
 * decides which option is selected. The containers pass ColumnScope content, so callers can use
 * weight and alignment inside them.
 */
package com.telvovio.catan.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Full-screen sea-coloured table behind the menu screens; their Scaffolds are transparent so it
 * shows through.
 */
@Composable
fun TabletopBackdrop(content: @Composable () -> Unit) {
    // The vertical gradient runs from oceanMid at the top to oceanDeep at the bottom and fills the
    // whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CatanColors.oceanMid, CatanColors.oceanDeep)))
    ) {
        // The content sits in a Box, so several children would overlap at the top-start corner
        // unless they align themselves.
        content()
    }
}

/**
 * Walnut footer for a screen's main action, with a brass rule on top. It pads itself above the
 * navigation bar.
 */
@Composable
fun TabletopStickyBottomDock(content: @Composable ColumnScope.() -> Unit) {
    // The 8.dp shadow lifts the dock above the content. At 0.96 alpha, a trace of the backdrop
    // shows through.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = CatanColors.walnutDark.copy(alpha = 0.96f),
        shadowElevation = 8.dp
    ) {
        Column {
            // This 2.dp brass line sits outside the padded column, so it spans the full width.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(CatanColors.brassGold.copy(alpha = 0.8f))
            )
            // navigationBarsPadding comes before the 16 and 12.dp padding, so the inset is added
            // beneath the content while the walnut colour still fills behind the bar. Children are
            // spaced 8.dp apart.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content
            )
        }
    }
}

/**
 * A selectable parchment card: icon and title, with an optional description below. The selected
 * card gets a brass tint and a thicker brass border.
 */
@Composable
fun TabletopOptionCard(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null
) {
    // The selectable Surface overload makes the whole card one click target and reports its
    // selected state to accessibility services.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) CatanColors.brassLight.copy(alpha = 0.45f) else CatanColors.parchmentCream,
        border = if (selected) {
            // When selected, the border doubles from 1.dp to 2.dp and turns from parchmentBorder
            // to brass.
            BorderStroke(2.dp, CatanColors.brassGold)
        } else {
            BorderStroke(1.dp, CatanColors.parchmentBorder)
        }
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The icon is decorative, with a null contentDescription. Its tint switches to
                // walnutDark when the card is selected.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) CatanColors.walnutDark else CatanColors.goldAccent
                )
                Text(
                    text = title,
                    color = CatanColors.inkDark,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            // A null description drops the second line, and the 4.dp gap above it goes with it.
            if (description != null) {
                Text(
                    text = description,
                    color = CatanColors.inkMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Icon, label and optional description with a switch at the end; the whole row toggles.
 */
@Composable
fun TabletopToggleRow(
    label: String,
    icon: ImageVector,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    description: String? = null
) {
    // toggleable turns the whole row into one target with the Switch role; a tap calls
    // onCheckedChange with !checked. It is applied before padding, so the 6.dp band also responds
    // to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icon is decorative, so screen readers announce only the label and description.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = CatanColors.goldAccent
        )
        // weight(1f) gives the text all the width left after the icon and the switch. Long labels
        // wrap there instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = CatanColors.inkDark,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
            if (description != null) {
                Text(
                    text = description,
                    color = CatanColors.inkMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The row handles the click, so the switch only shows the state.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = CatanColors.parchmentCream,
                checkedTrackColor = CatanColors.emeraldConfirm,
                uncheckedThumbColor = CatanColors.parchmentBorder,
                uncheckedTrackColor = CatanColors.parchmentWarm,
                uncheckedBorderColor = CatanColors.parchmentBorder
            )
        )
    }
}

/**
 * One segment of a segmented control; the caller lays segments out in a Row, usually with
 * weight(1f). The selected segment is walnut with light text.
 */
@Composable
fun TabletopSegmentedOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null
) {
    // This one colour serves the Surface's contentColor, the text and, when unselected, the icon,
    // so all three change together.
    val contentColor = if (selected) CatanColors.parchmentCream else CatanColors.walnutDark
    // An unselected segment is transparent, so whatever lies behind the caller's Row shows
    // through.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = if (selected) CatanColors.walnutDark else Color.Transparent,
        contentColor = contentColor
    ) {
        // spacedBy with CenterHorizontally centres the icon and label as a group whenever the
        // segment is wider than they are, for example under weight(1f).
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally)
        ) {
            // Without an icon only the label is placed, and spacedBy adds the 4.dp gap only
            // between children that are present.
            if (icon != null) {
                // A selected icon uses brassLight instead of the cream content colour, so it
                // stands out on walnut.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (selected) CatanColors.brassLight else contentColor
                )
            }
            // With one line and an ellipsis, a narrow segment cuts the label short instead of
            // growing taller.
            Text(
                text = label,
                color = contentColor,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/** Outlined text field colours: walnut ink on light parchment with a brass border. */
@Composable
fun tabletopTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = CatanColors.walnutDark,
    unfocusedTextColor = CatanColors.walnutDark,
    focusedContainerColor = CatanColors.parchmentLight,
    unfocusedContainerColor = CatanColors.parchmentLight,
    focusedBorderColor = CatanColors.walnutDark,
    unfocusedBorderColor = CatanColors.brassGold,
    cursorColor = CatanColors.walnutDark,
    focusedLabelColor = CatanColors.walnutDark,
    unfocusedLabelColor = CatanColors.inkMuted
)

/** An outlined text field in the tabletop colours, with its label inside. */
@Composable
fun CatanTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    singleLine: Boolean,
    modifier: Modifier = Modifier
) {
    // The shape and colours are fixed here. Callers set only the value, label, line mode and
    // modifier.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = singleLine,
        shape = RoundedCornerShape(12.dp),
        colors = tabletopTextFieldColors()
    )
}

/** The parchment card the setup, create-table and settings screens group their options in. */
@Composable
fun ParchmentCard(padding: Dp = 14.dp, spacing: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit) {
    // padding and spacing both default to 14.dp; SetupParchmentCard lowers spacing to 8.dp.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.parchmentCream.copy(alpha = 0.96f),
        shadowElevation = 6.dp,
        border = BorderStroke(1.2.dp, CatanColors.brassGold)
    ) {
        // The caller's content runs in this Column's scope, so each of its children is separated
        // by spacing.
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content
        )
    }
}

/** A parchment card with a title and a subtitle above its content. */
@Composable
fun SetupParchmentCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // Title, subtitle and the caller's children are all siblings in one Column, so all of them are
    // spaced 8.dp apart.
    ParchmentCard(spacing = 8.dp) {
        Text(
            text = title,
            color = CatanColors.walnutDark,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(text = subtitle, color = CatanColors.inkMuted, style = MaterialTheme.typography.bodySmall)
        // content is called in ParchmentCard's ColumnScope, so its children join the title and
        // subtitle in the same column instead of getting a column of their own.
        content()
    }
}

/** A centred parchment note for a list with nothing in it. */
@Composable
fun EmptyStateCard(modifier: Modifier, title: String, subtitle: String) {
    // The modifier is required and is applied only here, so the caller sets the card's size and
    // placement.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.parchmentCream.copy(alpha = 0.95f),
        shadowElevation = 6.dp,
        border = BorderStroke(1.5.dp, CatanColors.brassGold)
    ) {
        // CenterHorizontally centres each child as a block. The subtitle also needs
        // TextAlign.Center so that wrapped lines are centred as well.
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = title,
                color = CatanColors.walnutDark,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = subtitle,
                color = CatanColors.inkMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/** A toggling filter chip; the selected one is walnut with light text, like a selected segment. */
@Composable
fun TabletopFilterPill(label: String, selected: Boolean, onClick: () -> Unit, leadingIcon: ImageVector) {
    val contentColor = if (selected) CatanColors.parchmentCream else CatanColors.walnutDark
    // RoundedCornerShape(50) means 50 percent corners, which makes a full pill at any height. The
    // brass border is kept in both states.
    Surface(
        selected = selected,
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = if (selected) CatanColors.walnutDark else CatanColors.parchmentCream,
        contentColor = contentColor,
        border = BorderStroke(1.dp, CatanColors.brassGold)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // No tint is given, so the icon takes the Surface's contentColor and flips with
            // selection just as the text does.
            Icon(imageVector = leadingIcon, contentDescription = null, modifier = Modifier.size(16.dp))
            Text(text = label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** The emoji a seat just sent; each new reaction pops in again, even the same emoji twice. */
@Composable
fun WaitingRoomSeatEmojiBadge(emoji: EmojiReaction, eventId: String) {
    // Keyed by eventId, so a new id starts a fresh Animatable at 0.4 while recompositions with the
    // same id keep the running one. For example, one emoji sent twice, with ids e1 and then e2,
    // pops twice.
    val scale = remember(eventId) { Animatable(0.4f) }
    // A spring with damping 0.45 overshoots past 1 before it settles, which makes the pop. A new
    // eventId cancels this effect and starts another.
    LaunchedEffect(eventId) { scale.animateTo(1f, spring(dampingRatio = 0.45f)) }
    // graphicsLayer scales at draw time around the centre, so the layout size never changes and
    // neighbouring items stay put during the pop.
    Surface(
        modifier = Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value },
        shape = CircleShape,
        color = CatanColors.parchmentWarm,
        border = BorderStroke(1.dp, CatanColors.brassGold)
    ) {
        Text(text = emoji.unicode, modifier = Modifier.padding(6.dp), style = MaterialTheme.typography.titleMedium)
    }
}
