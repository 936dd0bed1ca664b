/*
 * Builds the top bar of the game screen from a PlayerGameView: a back button, one tappable chip
 * per player in the view's order, an optional turn timer badge, a music toggle, a log button and a
 * thin separator. The active player's chip animates to a slightly larger scale, lighter colors and
 * a thicker border whenever view.activePlayerId changes. Each chip reports its center in root
 * coordinates through onPlayerAnchorMeasured, so a caller can place things relative to a player.
 * All user actions leave through the callbacks, and the composable keeps no state of its own apart
 * from the animation state.
 */
package com.telvovio.catan.game

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.ui.theme.CatanColors

// Opponent strip at the top of the game screen: the reconnecting notice, one chip per player,
// the turn timer badge and the music and log controls.
@Composable
private fun OpponentStrip(
    view: PlayerGameView,
    connectionStatus: ConnectionStatus,
    turnSecondsRemaining: Int?,
    musicEnabled: Boolean,
    onToggleMusic: () -> Unit,
    onBack: () -> Unit,
    onOpenLog: () -> Unit,
    onPlayerClick: (PublicPlayerInfo) -> Unit,
    onPlayerAnchorMeasured: (playerId: String, centerInRoot: Offset) -> Unit = { _, _ -> },
) {
    // The context is read here only to get resources.getQuantityString for the plural
    // victory-point label on each chip.
    val context = LocalContext.current
    Surface(
        color = CatanColors.walnutDark.copy(alpha = 0.94f),
        shadowElevation = 6.dp,
    ) {
        Column(
            modifier = Modifier.statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The red notice appears only for RECONNECTING. Every other ConnectionStatus value
            // leaves it out, so the player row sits directly under the status bar inset.
            if (connectionStatus == ConnectionStatus.RECONNECTING) {
                Text(
                    text = stringResource(R.string.connection_reconnecting),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CatanColors.crimsonAlert)
                        .padding(horizontal = 12.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The chips each take weight(1f), so they share whatever width is left after the
            // fixed-size back button, timer badge, music toggle and log button. With more players
            // each chip gets narrower, and long names are cut off with an ellipsis.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.size(34.dp)) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                // The animate*AsState calls inside this loop are remembered by their call
                // position. Their state therefore follows the chip at each index of view.players,
                // not a particular player id.
                view.players.forEach { player ->
                    val isActive = player.id == view.activePlayerId
                    // Current turn: brighter (cream) chip and slight scale.
                    val scale by animateFloatAsState(
                        targetValue = if (isActive) 1.03f else 1.0f,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
                        label = "playerChipScale",
                    )
                    // Colors fade over a fixed 260 ms tween, while the scale above uses a bouncy
                    // spring. On a turn change the scale can briefly overshoot 1.03 before it
                    // settles, but the colors never overshoot.
                    val containerColor by animateColorAsState(
                        targetValue = if (isActive) CatanColors.parchmentCream else CatanColors.walnutMid,
                        animationSpec = tween(durationMillis = 260),
                        label = "playerChipBg",
                    )
                    val borderColor by animateColorAsState(
                        targetValue = if (isActive) CatanColors.brassLight else CatanColors.walnutLight,
                        animationSpec = tween(durationMillis = 260),
                        label = "playerChipBorder",
                    )
                    // The viewer's own chip shows view.viewerTotalVp, and every other chip shows
                    // player.visibleVp. For example, if viewerTotalVp is 7, the viewer's chip
                    // reads 7 whatever the viewer's visibleVp holds.
                    val isViewer = player.id == view.viewerPlayerId
                    val displayedVp = if (isViewer) view.viewerTotalVp else player.visibleVp
                    // onGloballyPositioned fires again after any layout or position change, so the
                    // same player id can be reported many times. The caller should let each report
                    // overwrite the last one. Because graphicsLayer scales about the center by
                    // default, the reported center is the same whether the chip is at 1.0 or 1.03.
                    Surface(
                        onClick = { onPlayerClick(player) },
                        modifier = Modifier
                            .weight(1f)
                            // Player chip center in root coordinates
                            .onGloballyPositioned { coords ->
                                onPlayerAnchorMeasured(player.id, coords.boundsInRoot().center)
                            }
                            .graphicsLayer {
                                // Scaling in graphicsLayer affects only drawing, not layout. The
                                // enlarged active chip never pushes its neighbours aside and can
                                // cover part of the 5 dp gap between chips.
                                scaleX = scale
                                scaleY = scale
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = containerColor,
                        border = BorderStroke(if (isActive) 2.dp else 1.dp, borderColor),
                    ) {
                        // SpaceBetween keeps the swatch and name group at the left edge and pushes
                        // the victory-point label to the right edge of the chip.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp, vertical = 3.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Color swatch, brighter on the current turn.
                                val swatchColor = when {
                                    // For the active player, the player's color is blended a
                                    // quarter of the way toward white; other players keep the
                                    // plain color from playerColor.
                                    isActive -> lerp(playerColor(player.colorIndex), Color.White, 0.25f)
                                    else -> playerColor(player.colorIndex)
                                }
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .background(swatchColor, CircleShape),
                                )
                                // The active name uses the larger titleSmall style, so in the same
                                // chip width it may be cut off with an ellipsis sooner than it
                                // would be as labelLarge.
                                Text(
                                    text = player.displayName,
                                    style = when {
                                        isActive -> MaterialTheme.typography.titleSmall
                                        else -> MaterialTheme.typography.labelLarge
                                    },
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // displayedVp is passed twice: the first use chooses the plural form,
                            // and the second fills the number into the string. For instance, 1
                            // selects the singular form in English, while 0 or 5 select the other
                            // form.
                            MetricLabel(
                                text = context.resources.getQuantityString(R.plurals.home_victory_points_short, displayedVp, displayedVp),
                                color = Color.Black,
                            )
                        }
                    }
                }
                // The badge is shown whenever a value is present, including 0. Only null hides it.
                if (turnSecondsRemaining != null) {
                    ActionTimerBadge(seconds = turnSecondsRemaining)
                }
                // The circular surface only draws the background and border: full walnutMid with a
                // brass border when music is on, a dimmed translucent fill when it is off. Clicks
                // are passed to MusicToggleContent through onToggleMusic.
                Surface(
                    modifier = Modifier.size(32.dp),
                    shape = CircleShape,
                    color = if (musicEnabled) CatanColors.walnutMid else CatanColors.walnutLight.copy(alpha = 0.7f),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    border = BorderStroke(1.dp, if (musicEnabled) CatanColors.brassGold else CatanColors.walnutLight),
                ) {
                    MusicToggleContent(enabled = musicEnabled, onClick = onToggleMusic)
                }
                // The log button matches the back button's 34 dp size, so both ends of the row
                // line up.
                IconButton(onClick = onOpenLog, modifier = Modifier.size(34.dp)) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.List, contentDescription = null)
                }
            }
            // ── Amber separator line ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.8.dp)
                    .background(CatanColors.brassGold.copy(alpha = 0.7f)),
            )
        }
    }
}
