/*
 * Builds the solo game setup screen, where one person arranges human and bot seats before a match
 * starts. SoloSetupScreen holds the player count, board mode, robber options and four seat drafts
 * in remembered Compose state. It passes them to the top bar, the body and the bottom bar. Seat
 * edits come back as whole copied SeatDraft values through onSeatChange callbacks. The start
 * action stays disabled until at least one active seat belongs to a human.
 */
package com.telvovio.catan.menu

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.BoardMode
import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerSetupSpec
import com.telvovio.catan.ui.components.ParchmentCard
import com.telvovio.catan.ui.components.TabletopBackdrop
import com.telvovio.catan.ui.components.TabletopSegmentedOption
import com.telvovio.catan.ui.components.TabletopStickyBottomDock
import com.telvovio.catan.ui.components.TabletopTopBar
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.components.tabletopTextFieldColors
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Per-seat settings; difficulty is kept even when isBot is false.
 */
private data class SeatDraft(
    val color: PlayerColor,
    val isBot: Boolean,
    val difficulty: BotDifficulty,
    val name: String,
)

/**
 * Owns all the setup state for this screen. Because it uses remember without keys, each value
 * starts from the defaults below when the screen enters composition. While the screen stays, the
 * values survive recomposition.
 */
@Composable
fun SoloSetupScreen(
    defaultHumanName: String,
    onBack: () -> Unit,
    onStartGame: (GameConfig) -> Unit
) {
    // The context is taken here so the bot names can be localized inside the remember block below.
    // That lambda is not composable, so stringResource cannot be called there.
    val context = LocalContext.current
    // Defaults to four players. The seat list always holds four drafts, and playerCount picks how
    // many of them, counted from the front, are active. For example, a count of 3 uses RED, BLUE
    // and ORANGE, and WHITE is ignored by hasHumanSeat.
    val playerCount = remember { mutableIntStateOf(4) }
    val boardMode = remember { mutableStateOf(BoardMode.RANDOM_BALANCED) }
    val friendlyRobber = remember { mutableStateOf(false) }
    val robberDealsEnabled = remember { mutableStateOf(true) }

    // A snapshot state list, so putting a new SeatDraft at an index recomposes everything that
    // reads it. The order is fixed: RED is the human seat named defaultHumanName, then bots
    // numbered 1, 2 and 3, with only WHITE set to HARD. The list is built once, so a later change
    // to defaultHumanName does not rename RED.
    val seats = remember {
        mutableStateListOf(
            SeatDraft(PlayerColor.RED, false, BotDifficulty.MEDIUM, defaultHumanName),
            SeatDraft(
                PlayerColor.BLUE,
                true,
                BotDifficulty.MEDIUM,
                context.getString(R.string.bot_default_name, GameTextFormatter.num(context, 1))
            ),
            SeatDraft(
                PlayerColor.ORANGE,
                true,
                BotDifficulty.MEDIUM,
                context.getString(R.string.bot_default_name, GameTextFormatter.num(context, 2))
            ),
            SeatDraft(
                PlayerColor.WHITE,
                true,
                BotDifficulty.HARD,
                context.getString(R.string.bot_default_name, GameTextFormatter.num(context, 3))
            )
        )
    }

    // Only the active seats count; at least one of them must be played by a human.
    val hasHumanSeat = seats.take(playerCount.intValue).any { !it.isBot }

    // The Scaffold's container is transparent, so the tabletop backdrop shows behind the bars and
    // the body.
    TabletopBackdrop {
        // The body receives the Scaffold's paddingValues, so its content is not drawn under the
        // top bar or the bottom bar.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = { SoloSetupTopBar(onBack = onBack) },
            bottomBar = {
                SoloSetupBottomBar(
                    hasHumanSeat = hasHumanSeat,
                    onStartGame = onStartGame,
                    playerCount = playerCount,
                    boardMode = boardMode,
                    seats = seats,
                    friendlyRobber = friendlyRobber,
                    robberDealsEnabled = robberDealsEnabled
                )
            }
        ) { paddingValues ->
            SoloSetupBody(
                paddingValues = paddingValues,
                seats = seats,
                playerCount = playerCount,
                boardMode = boardMode,
                friendlyRobber = friendlyRobber,
                robberDealsEnabled = robberDealsEnabled
            )
        }
    }
}

/**
 * A banner above the seat list with the roster title and a gold badge. The badge shows the active
 * seat count that the caller passes in.
 */
@Composable
private fun RosterSectionHeader(activeSeats: Int) {
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = CatanColors.walnutDark.copy(alpha = 0.88f),
        shadowElevation = 4.dp,
        border = BorderStroke(1.2.dp, CatanColors.brassGold.copy(alpha = 0.85f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.People,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = CatanColors.brassLight
                )
                Text(
                    text = stringResource(R.string.solo_roster_title),
                    color = CatanColors.parchmentCream,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = CatanColors.brassGold
            ) {
                // The badge text comes from GameTextFormatter.slash, which takes a Context as well
                // as the label and the number. That is why the context is read at the top of this
                // function.
                Text(
                    text = GameTextFormatter.slash(context, stringResource(R.string.players_active), activeSeats),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = CatanColors.textOnGoldLabel(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Draws one seat and keeps no state of its own. Every edit is reported as a copy of the seat
 * passed to onSeatChange, so the caller must write that copy back into the seat list, or the edit
 * never appears.
 */
@Composable
private fun SeatSetupCard(
    seat: SeatDraft,
    onSeatChange: (SeatDraft) -> Unit
) {
    val context = LocalContext.current
    val playerAccent = CatanColors.playerColor(seat.color)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.parchmentCream.copy(alpha = 0.96f),
        shadowElevation = 6.dp,
        border = BorderStroke(1.2.dp, CatanColors.brassGold)
    ) {
        // IntrinsicSize.Min gives the row a fixed height equal to its tallest child. That lets the
        // accent strip's fillMaxHeight match the column's height instead of stretching without
        // bound.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A thin stripe in the seat's player color runs down the card's left edge.
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .fillMaxHeight()
                    .background(playerAccent)
            )
            // The name callback inside this column is remembered with seat as a key. Each
            // keystroke then copies the current seat rather than an old one, which would undo
            // other edits. Pasting 25 characters keeps only the first 20.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Seat names are capped at 20 characters.
                val onValueChange = remember(onSeatChange, seat) {
                    { value: String -> onSeatChange(seat.copy(name = value.take(20))) }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The avatar circle uses the player color. Its icon is a robot for bot seats
                    // and a person for human seats, tinted with the matching content color.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(playerAccent)
                            .border(2.dp, CatanColors.brassGold, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (seat.isBot) Icons.Filled.SmartToy else Icons.Filled.Person,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = CatanColors.playerContentColor(seat.color)
                        )
                    }
                    // The field always shows seat.name from the draft. Trimmed input is shown only
                    // after the parent stores the copied seat.
                    OutlinedTextField(
                        value = seat.name,
                        onValueChange = onValueChange,
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = tabletopTextFieldColors()
                    )
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = CatanColors.parchmentWarm,
                    border = BorderStroke(1.dp, CatanColors.parchmentBorder)
                ) {
                    // The human/bot picker gets the same onSeatChange callback, so its changes
                    // also flow back through the parent's seat list.
                    SeatTypePicker(seat = seat, onSeatChange = onSeatChange)
                }
                // Bot-only options fade and expand in when isBot is true. They shrink away when
                // the seat turns human, so a human seat never shows them.
                AnimatedVisibility(
                    visible = seat.isBot,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    SeatBotOptions(seat = seat, onSeatChange = onSeatChange, context = context)
                }
            }
        }
    }
}

/**
 * The sticky footer sums up the chosen setup and holds the start button. The caller decides what
 * onStart does.
 */
@Composable
private fun SoloStartBottomDock(
    playerCount: Int,
    boardMode: BoardMode,
    hasHumanSeat: Boolean,
    onStart: () -> Unit
) {
    // Any count other than 3 shows the four-player label. For example, both 4 and 2 give
    // players_4.
    val playersLabel = if (playerCount == 3) {
        stringResource(R.string.players_3)
    } else {
        stringResource(R.string.players_4)
    }
    // Any mode other than RANDOM_BALANCED falls back to the beginner board label.
    val boardLabel = if (boardMode == BoardMode.RANDOM_BALANCED) {
        stringResource(R.string.board_random)
    } else {
        stringResource(R.string.board_beginner)
    }

    TabletopStickyBottomDock {
        // With no human seat, the summary line is swapped for a hint in a reddish tint. The text
        // stays on one line and is cut off with an ellipsis if it is too long.
        Text(
            text = if (hasHumanSeat) "$playersLabel · $boardLabel" else stringResource(R.string.solo_need_human_hint),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = if (hasHumanSeat) CatanColors.brassLight else Color(0xFFFCA5A5),
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
        // The button's enabled state mirrors hasHumanSeat, so onStart cannot fire for an all-bot
        // table. The minimum height of 48 dp keeps a steady touch target.
        TactileGameButton(
            text = stringResource(R.string.start_game),
            containerColor = CatanColors.emeraldConfirm,
            icon = Icons.Filled.PlayArrow,
            enabled = hasHumanSeat,
            onClick = onStart,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
        )
    }
}

@Composable
private fun SoloSetupTopBar(onBack: () -> Unit) {
    TabletopTopBar(title = stringResource(R.string.title_solo_setup), onBack = onBack)
}

/**
 * The option card, the roster header and one card per active seat. Seat edits are written back
 * into the seat list at the seat's index.
 */
@Composable
private fun SoloSetupBody(
    paddingValues: PaddingValues,
    seats: SnapshotStateList<SeatDraft>,
    playerCount: MutableIntState,
    boardMode: MutableState<BoardMode>,
    friendlyRobber: MutableState<Boolean>,
    robberDealsEnabled: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ParchmentCard {
            SoloSetupSectionContent(
                playerCount = playerCount,
                boardMode = boardMode,
                friendlyRobber = friendlyRobber,
                robberDealsEnabled = robberDealsEnabled
            )
        }
        RosterSectionHeader(activeSeats = playerCount.intValue)
        seats.take(playerCount.intValue).forEachIndexed { index, seat ->
            SeatSetupCard(seat = seat, onSeatChange = { seats[index] = it })
        }
    }
}

/**
 * Turns the active seats and options into a GameConfig when Start is pressed. Player ids come
 * from the seat colours, which are unique.
 */
@Composable
private fun SoloSetupBottomBar(
    hasHumanSeat: Boolean,
    onStartGame: (GameConfig) -> Unit,
    playerCount: IntState,
    boardMode: State<BoardMode>,
    seats: SnapshotStateList<SeatDraft>,
    friendlyRobber: State<Boolean>,
    robberDealsEnabled: State<Boolean>
) {
    SoloStartBottomDock(
        playerCount = playerCount.intValue,
        boardMode = boardMode.value,
        hasHumanSeat = hasHumanSeat,
        onStart = {
            onStartGame(
                GameConfig(
                    players = seats.take(playerCount.intValue).map { seat ->
                        PlayerSetupSpec(
                            id = "p_${seat.color.name.lowercase()}",
                            displayName = seat.name,
                            color = seat.color,
                            isBot = seat.isBot,
                            botDifficulty = if (seat.isBot) seat.difficulty else null
                        )
                    },
                    boardMode = boardMode.value,
                    friendlyRobber = friendlyRobber.value,
                    robberDealsEnabled = robberDealsEnabled.value
                )
            )
        }
    )
}

/** Human or bot for one seat; switching keeps the seat's difficulty. */
@Composable
private fun SeatTypePicker(seat: SeatDraft, onSeatChange: (SeatDraft) -> Unit) {
    Row(
        modifier = Modifier.padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        TabletopSegmentedOption(
            label = stringResource(R.string.seat_human),
            selected = !seat.isBot,
            onClick = { onSeatChange(seat.copy(isBot = false)) },
            modifier = Modifier.weight(1f),
            icon = Icons.Filled.Person
        )
        TabletopSegmentedOption(
            label = stringResource(R.string.seat_bot),
            selected = seat.isBot,
            onClick = { onSeatChange(seat.copy(isBot = true)) },
            modifier = Modifier.weight(1f),
            icon = Icons.Filled.SmartToy
        )
    }
}

/** The bot's difficulty, one segment per level. */
@Composable
private fun SeatBotOptions(seat: SeatDraft, onSeatChange: (SeatDraft) -> Unit, context: Context) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = CatanColors.parchmentWarm,
        border = BorderStroke(1.dp, CatanColors.parchmentBorder)
    ) {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            BotDifficulty.entries.forEach { difficulty ->
                TabletopSegmentedOption(
                    label = GameTextFormatter.botDifficultyName(context, difficulty),
                    selected = seat.difficulty == difficulty,
                    onClick = { onSeatChange(seat.copy(difficulty = difficulty)) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
