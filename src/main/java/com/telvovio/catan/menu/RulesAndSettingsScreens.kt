/*
 * Two screens are built here: a read-only rules reference and a settings editor. The rules screen
 * reads localized texts through RulesText and stacks them in parchment sections, with cost cards
 * fed either by the engine's LegalMoves costs or by RulesCosts. The settings screen collects
 * stored settings from SettingsRepository and copies them into local MutableState drafts. Those
 * drafts go down to the section composables, which write into them, and to the bottom bar, which
 * reads them when saving. Language changes apply on tap and music goes straight to the caller's
 * callback, but name, sound, haptics and bot speed are stored only when Save is pressed.
 */
package com.telvovio.catan.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.telvovio.catan.R
import com.telvovio.catan.i18n.LocaleManager
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.persistence.AppSettings
import com.telvovio.catan.persistence.SettingsRepository
import com.telvovio.catan.ui.components.ParchmentCard
import com.telvovio.catan.ui.components.CostPillsRow
import com.telvovio.catan.ui.components.TabletopBackdrop
import com.telvovio.catan.ui.theme.CatanColors
import com.telvovio.catan.engine.LegalMoves
import com.telvovio.catan.i18n.AppLanguage
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.ui.components.TabletopOptionCard
import com.telvovio.catan.ui.components.TabletopSegmentedOption
import com.telvovio.catan.ui.components.TabletopStickyBottomDock
import com.telvovio.catan.ui.components.TabletopToggleRow
import com.telvovio.catan.ui.components.TabletopTopBar
import com.telvovio.catan.ui.components.TactileGameButton
import com.telvovio.catan.ui.components.devCardDrawableRes
import com.telvovio.catan.ui.components.tabletopTextFieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Read-only overview of the game rules.
 */
@Composable
fun RulesScreen(onBack: () -> Unit) {
    // The backdrop draws behind the Scaffold, and the Scaffold's transparent containerColor lets
    // that backdrop show through.
    TabletopBackdrop {
    Scaffold(
        topBar = { RulesScreenTopBar(onBack) },
        containerColor = Color.Transparent,
    ) { padding ->
        val rules = rememberRulesText()
        // The Scaffold's inner padding is applied before contentPadding, so the first and last
        // sections clear the top bar and are also inset by the extra 20/16 dp.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(20.dp, 16.dp, 20.dp, 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each section is its own lazy item, so the list composes a section only when it
            // scrolls into view, and RulesText strings for it are read at that point.
            item { RulesSection(rules.objective, rules.objectiveBody) }
            item { RulesSection(rules.setup, rules.setupBody) }
            item {
                // The trailing lambda fills RulesSection's extra slot, which renders below the
                // body inside the same card.
                RulesSection(rules.turnOrder, rules.turnOrderBody) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.robberDiscardNote,
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.otherPlayersTrade,
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                RulesSection(rules.developmentCards, rules.developmentCardsBody) {
                    Spacer(Modifier.height(16.dp))
                    // The dev-card cost card shows the engine's own DEV_CARD_COST map, so the
                    // pills always match what LegalMoves charges.
                    RuleCostCard(rules.devCardCost, LegalMoves.DEV_CARD_COST)
                    Spacer(Modifier.height(16.dp))
                    // Stacked with the spacer above, this gives 48.dp in total between the cost
                    // card and the one-per-turn note, three 16.dp spacers in a row.
                    Spacer(Modifier.height(16.dp))
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.onePerTurnInfo,
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Row spacing of 16.dp puts the two card tiles and the note side by side, each
                    // tile being 48.dp wide.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        DevCardTile(DevCardType.KNIGHT)
                        DevCardTile(DevCardType.VICTORY_POINT)
                        Text(
                            text = rules.devCardVpNote,
                            color = CatanColors.walnutDark,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            item {
                RulesSection(rules.cities, rules.citiesBody) {
                    Spacer(Modifier.height(16.dp))
                    // Despite the title text, the pills come from LegalMoves.CITY_COST, the same
                    // cost the engine enforces for cities.
                    RuleCostCard(rules.oneResourceNote, LegalMoves.CITY_COST)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.cityUpgradeNote,
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                RulesSection(rules.harbors, rules.harborsBody) {
                    Spacer(Modifier.height(16.dp))
                    // Shows 3 of every resource type at once, because RulesCosts builds this map
                    // over all ResourceType entries.
                    RuleCostCard(rules.threeForOneNote, RulesCosts.THREE_TO_ONE_RATIO)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.generalNote,
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                RulesSection(rules.achievements, rules.achievementsBody) {
                    Spacer(Modifier.height(16.dp))
                    // Uses the derived map of five roads' worth of resources, not a single road
                    // cost.
                    RuleCostCard(rules.longestRoadNote, RulesCosts.LONGEST_ROAD_MIN)
                    Spacer(Modifier.height(16.dp))
                    // Two 16.dp spacers here give 32.dp before the lost/stolen note.
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.lostStolenNote,
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Together with the spacer above, three 16.dp spacers leave 48.dp before the
                    // special-cards note.
                    Spacer(Modifier.height(16.dp))
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.specialCardsNote,
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A trailing blank item adds 16.dp more after the last section, besides the list's
            // 20.dp bottom content padding.
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
    }
}

/**
 * A single-line cost card: the bold title sits at the start, the resource pills at the far end,
 * and the cost map is passed to CostPillsRow unchanged.
 */
@Composable
internal fun RuleCostCard(title: String, cost: Map<ResourceType, Int>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = CatanColors.parchmentWarm,
        border = BorderStroke(1.dp, CatanColors.parchmentBorder),
    ) {
        // SpaceBetween splits any free width between the title and the pills, pushing the pills to
        // the end.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = title,
                color = CatanColors.walnutDark,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            CostPillsRow(cost)
        }
    }
}

@Composable
fun RulesScreenTopBar(onBack: () -> Unit) {
    // The title is resolved with stringResource, so it follows the current configuration's
    // language.
    TabletopTopBar(title = stringResource(R.string.title_rules), onBack = onBack)
}

/**
 * The rules screen's texts, read from string resources in the current language.
 */
class RulesText(private val context: Context) {
    /**
     * Each getter calls getString on every read and nothing is cached, so a text always reflects
     * the resources of the context at the moment it is read.
     */
    val objective: String get() = context.getString(R.string.rules_objective)
    val objectiveBody: String get() = context.getString(R.string.rules_objective_body)
    val setup: String get() = context.getString(R.string.rules_setup)
    val setupBody: String get() = context.getString(R.string.rules_setup_body)
    val turnOrder: String get() = context.getString(R.string.rules_turn_order)
    val turnOrderBody: String get() = context.getString(R.string.rules_turn_order_body)
    val robberDiscardNote: String get() = context.getString(R.string.rules_robber_discard_note)
    val otherPlayersTrade: String get() = context.getString(R.string.rules_other_players_trade)
    val developmentCards: String get() = context.getString(R.string.rules_development_cards)
    val developmentCardsBody: String get() = context.getString(R.string.rules_development_cards_body)
    val devCardCost: String get() = context.getString(R.string.rules_dev_card_cost)
    val onePerTurnInfo: String get() = context.getString(R.string.rules_one_per_turn_info)
    val devCardVpNote: String get() = context.getString(R.string.rules_dev_card_vp_note)
    val cities: String get() = context.getString(R.string.rules_cities)
    val citiesBody: String get() = context.getString(R.string.rules_cities_body)
    val oneResourceNote: String get() = context.getString(R.string.rules_one_resource_note)
    val cityUpgradeNote: String get() = context.getString(R.string.rules_city_upgrade_note)
    val harbors: String get() = context.getString(R.string.rules_harbors)
    val harborsBody: String get() = context.getString(R.string.rules_harbors_body)
    val threeForOneNote: String get() = context.getString(R.string.rules_three_for_one_note)
    val generalNote: String get() = context.getString(R.string.rules_general_note)
    val achievements: String get() = context.getString(R.string.rules_achievements)
    val achievementsBody: String get() = context.getString(R.string.rules_achievements_body)
    val longestRoadNote: String get() = context.getString(R.string.rules_longest_road_note)
    val lostStolenNote: String get() = context.getString(R.string.rules_lost_stolen_note)
    val specialCardsNote: String get() = context.getString(R.string.rules_special_cards_note)
}

@Composable
fun rememberRulesText(): RulesText {
    val context = LocalContext.current
    // Keyed on the context, so a new RulesText is built only when LocalContext changes, for
    // example after a configuration change that supplies a new context.
    return remember(context) { RulesText(context) }
}

/**
 * A parchment card with the section title and body, followed by the section's extra content.
 */
@Composable
fun RulesSection(title: String, body: String, extra: @Composable ColumnScope.() -> Unit = {}) {
    // The card is drawn at 0.96 alpha over the backdrop, with a 6.dp shadow and a 1.2.dp brass
    // border.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = CatanColors.parchmentCream.copy(alpha = 0.96f),
        shadowElevation = 6.dp,
        border = BorderStroke(1.2.dp, CatanColors.brassGold),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                color = CatanColors.walnutDark,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // 8.dp separates the title from the body. Any gap before the extra content is the
            // caller's job, which is why the callers start their extras with a Spacer.
            Spacer(Modifier.height(8.dp))
            Text(
                text = body,
                color = CatanColors.inkDark,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Defaults to an empty lambda, so a section with no extras ends right after its body.
            extra()
        }
    }
}

/**
 * Further amounts the rules screen shows; the build costs come from the engine's LegalMoves.
 */
object RulesCosts {
    /** A generic harbor takes 3 of any one resource. */
    val THREE_TO_ONE_RATIO: Map<ResourceType, Int> = ResourceType.entries.associateWith { 3 }

    /** Longest road needs at least 5 connected roads, each costing one road's resources. */
    val LONGEST_ROAD_MIN: Map<ResourceType, Int> = LegalMoves.ROAD_COST.mapValues { it.value * 5 }
}

/** A small development card picture. */
@Composable
fun DevCardTile(type: DevCardType) {
    // The context is needed only for the localized content description, which GameTextFormatter
    // builds from the card type.
    val context = LocalContext.current
    // Clip and border use the same 8.dp rounded shape, so the border follows the clipped corners.
    // Crop fills the 48×68 dp box and may trim the image edges.
    Image(
        painter = painterResource(devCardDrawableRes(type)),
        contentDescription = GameTextFormatter.devCardName(context, type),
        modifier = Modifier
            .size(width = 48.dp, height = 68.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, CatanColors.brassGold, RoundedCornerShape(8.dp)),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Edits are kept in local drafts seeded from the stored settings and are written back only through
 * the bottom bar's Save button. musicEnabled and onToggleMusic are owned by the caller, and the
 * defaults give a toggle that shows as on and does nothing.
 */
@Composable
fun SettingsScreen(
    settingsRepository: SettingsRepository,
    onBack: () -> Unit,
    musicEnabled: Boolean = true,
    onToggleMusic: () -> Unit = {},
) {
    // Until the repository emits, saved is a default AppSettings(), so the first frame can show
    // default values before the stored ones arrive.
    val saved by settingsRepository.settingsFlow.collectAsStateWithLifecycle(initialValue = AppSettings())
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Each draft is keyed on its saved value. When that stored value changes, for example after a
    // Save is emitted back through the flow, the draft is rebuilt from it and any unsaved edit to
    // that one field is dropped, while the other fields keep their drafts.
    val displayName = remember(saved.displayName) { mutableStateOf(saved.displayName) }
    val soundEnabled = remember(saved.soundEnabled) { mutableStateOf(saved.soundEnabled) }
    val hapticsEnabled = remember(saved.hapticsEnabled) { mutableStateOf(saved.hapticsEnabled) }
    val fastBots = remember(saved.fastBots) { mutableStateOf(saved.fastBots) }
    // Not keyed, so it is read from LocaleManager once when the screen enters composition and then
    // changed only by the language cards.
    val selectedLang = remember { mutableStateOf(LocaleManager.currentLanguage()) }
    // Resolved here during composition because stringResource is a composable and cannot be called
    // inside the save coroutine.
    val savedMsg = stringResource(R.string.settings_saved)

    TabletopBackdrop {
        // The bottom bar gets the same state holders as the content, so Save reads exactly what
        // the sections last wrote.
        Scaffold(
            topBar = { SettingsScreenTopBar(onBack) },
            bottomBar = {
                SettingsScreenBottomBar(
                    scope = scope,
                    settingsRepository = settingsRepository,
                    displayName = displayName,
                    soundEnabled = soundEnabled,
                    hapticsEnabled = hapticsEnabled,
                    fastBots = fastBots,
                    savedMsg = savedMsg,
                    snackbarHostState = snackbarHostState,
                )
            },
            snackbarHost = { SettingsScreenSnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent,
        ) { padding ->
            SettingsScreenContent(
                displayName = displayName,
                selectedLang = selectedLang,
                soundEnabled = soundEnabled,
                musicEnabled = musicEnabled,
                onToggleMusic = onToggleMusic,
                hapticsEnabled = hapticsEnabled,
                fastBots = fastBots,
                padding = padding,
            )
        }
    }
}

// Content of the settings section card: language choice and display name field.
@Composable
private fun ColumnScope.SettingsSectionContent(
    displayName: MutableState<String>,
    selectedLang: MutableState<AppLanguage>,
) {
    // The language label and cards sit in their own column with 6.dp spacing. The name field after
    // it follows the enclosing card's spacing instead.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(R.string.language),
            color = CatanColors.inkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card both updates the local selection and calls LocaleManager.applyLanguage
            // right away, so the language changes without pressing Save. Two equal weights split
            // the row evenly.
            TabletopOptionCard(
                title = stringResource(R.string.language_english),
                icon = Icons.Default.Language,
                selected = selectedLang.value == AppLanguage.ENGLISH,
                onClick = {
                    selectedLang.value = AppLanguage.ENGLISH
                    LocaleManager.applyLanguage(AppLanguage.ENGLISH)
                },
                modifier = Modifier.weight(1f),
            )
            TabletopOptionCard(
                title = stringResource(R.string.language_persian),
                icon = Icons.Default.Language,
                selected = selectedLang.value == AppLanguage.PERSIAN,
                onClick = {
                    selectedLang.value = AppLanguage.PERSIAN
                    LocaleManager.applyLanguage(AppLanguage.PERSIAN)
                },
                modifier = Modifier.weight(1f),
            )
        }
    }

    // take(24) truncates rather than rejects, so pasting 30 characters keeps the first 24. The
    // count is in UTF-16 chars, so a character outside the basic plane uses two of the 24.
    OutlinedTextField(
        value = displayName.value,
        // Display names are capped at 24 characters.
        onValueChange = { displayName.value = it.take(24) },
        label = { Text(stringResource(R.string.display_name)) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = tabletopTextFieldColors(),
    )
}

/**
 * Sound and haptics write into their drafts, which are saved later. Music instead goes straight to
 * the caller.
 */
@Composable
private fun SettingsToggleSectionContent(
    soundEnabledState: MutableState<Boolean>,
    musicEnabled: Boolean,
    onToggleMusic: () -> Unit,
    hapticsEnabledState: MutableState<Boolean>,
) {
    TabletopToggleRow(
        label = stringResource(R.string.sound_effects),
        icon = Icons.Default.GraphicEq,
        checked = soundEnabledState.value,
        onCheckedChange = { soundEnabledState.value = it },
    )
    // The new checked value is ignored and onToggleMusic is called instead, so the switch only
    // flips when the caller passes a changed musicEnabled back in.
    TabletopToggleRow(
        label = stringResource(R.string.background_music),
        icon = Icons.Default.MusicNote,
        checked = musicEnabled,
        onCheckedChange = { onToggleMusic() },
    )
    TabletopToggleRow(
        label = stringResource(R.string.haptic_feedback),
        icon = Icons.Default.Vibration,
        checked = hapticsEnabledState.value,
        onCheckedChange = { hapticsEnabledState.value = it },
    )
}

/**
 * Both options derive from one Boolean, so exactly one is selected at any time: Normal when
 * fastBots is false, Fast when it is true.
 */
@Composable
private fun SettingsSpeedRowContent(
    fastBots: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights give each option half of the row after its 3.dp padding and 4.dp gap.
        TabletopSegmentedOption(
            label = stringResource(R.string.bot_speed_normal),
            selected = !fastBots.value,
            onClick = { fastBots.value = false },
            modifier = Modifier.weight(1f),
            icon = Icons.Default.Schedule,
        )
        TabletopSegmentedOption(
            label = stringResource(R.string.bot_speed_fast),
            selected = fastBots.value,
            onClick = { fastBots.value = true },
            modifier = Modifier.weight(1f),
            icon = Icons.Default.Bolt,
        )
    }
}

/**
 * Builds the same shared top bar as the rules screen, titled from R.string.title_settings.
 */
@Composable
fun SettingsScreenTopBar(onBack: () -> Unit) {
    TabletopTopBar(title = stringResource(R.string.title_settings), onBack = onBack)
}

/**
 * Saves name, sound, haptics and bot speed, then shows the saved message. Music is not saved
 * here: its toggle acts at once.
 */
@Composable
fun SettingsScreenBottomBar(
    scope: CoroutineScope,
    settingsRepository: SettingsRepository,
    displayName: State<String>,
    soundEnabled: State<Boolean>,
    hapticsEnabled: State<Boolean>,
    fastBots: State<Boolean>,
    savedMsg: String,
    snackbarHostState: SnackbarHostState,
) {
    // The dock keeps the Save button pinned at the bottom while the settings scroll above it.
    TabletopStickyBottomDock {
        TactileGameButton(
            text = stringResource(R.string.save),
            onClick = {
                scope.launch {
                    // The draft values are read when the coroutine runs, not when the bar
                    // composed, so the latest edits are what get stored. The job runs in the
                    // screen's remembered scope and is cancelled if the screen leaves composition
                    // first.
                    settingsRepository.updateProfileAndPreferences(
                        displayName = displayName.value,
                        soundEnabled = soundEnabled.value,
                        hapticsEnabled = hapticsEnabled.value,
                        fastBots = fastBots.value,
                    )
                    // Runs only after updateProfileAndPreferences returns. showSnackbar suspends
                    // until the message is dismissed, and repeated saves queue their messages on
                    // the same host state.
                    snackbarHostState.showSnackbar(savedMsg)
                }
            },
            containerColor = CatanColors.emeraldConfirm,
            icon = Icons.Filled.Save,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun SettingsScreenSnackbarHost(snackbarHostState: SnackbarHostState) {
    // Each queued message is drawn as a Snackbar in walnut and parchment colours instead of the
    // default theme colours.
    SnackbarHost(snackbarHostState) { data ->
        Snackbar(
            snackbarData = data,
            containerColor = CatanColors.walnutDark,
            contentColor = CatanColors.parchmentCream,
        )
    }
}

/**
 * Three parchment cards: language and name, the sound/music/haptics toggles, and bot speed. The
 * sections write straight into the screen's state holders.
 */
@Composable
fun SettingsScreenContent(
    displayName: MutableState<String>,
    selectedLang: MutableState<AppLanguage>,
    soundEnabled: MutableState<Boolean>,
    musicEnabled: Boolean,
    onToggleMusic: () -> Unit,
    hapticsEnabled: MutableState<Boolean>,
    fastBots: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // The Scaffold padding comes before verticalScroll, so the scrolling area stays clear of the
    // top bar and the dock. The padding after the scroll belongs to the scrolled content and moves
    // with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // All three cards use the same 16.dp padding and 12.dp spacing between their children,
        // which spaces the language block from the name field.
        ParchmentCard(padding = 16.dp, spacing = 12.dp) {
            SettingsSectionContent(displayName, selectedLang)
        }
        ParchmentCard(padding = 16.dp, spacing = 12.dp) {
            // The music value and callback pass through unchanged, while sound and haptics pass as
            // writable drafts.
            SettingsToggleSectionContent(soundEnabled, musicEnabled, onToggleMusic, hapticsEnabled)
        }
        ParchmentCard(padding = 16.dp, spacing = 12.dp) {
            Text(
                stringResource(R.string.bot_speed),
                color = CatanColors.inkMuted,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
            // The speed options sit inside an inset bordered tray, and the segmented row inside
            // adds its own 3.dp padding.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = CatanColors.parchmentWarm,
                border = BorderStroke(1.dp, CatanColors.parchmentBorder),
            ) {
                SettingsSpeedRowContent(fastBots)
            }
        }
    }
}

