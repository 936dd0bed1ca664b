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
import com.telvovio.catan.R
import com.telvovio.catan.i18n.LocaleManager
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.persistence.AppSettings
import com.telvovio.catan.persistence.SettingsRepository
import com.telvovio.catan.ui.components.CostPillsRow
import com.telvovio.catan.ui.components.TabletopBackdrop
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Read-only overview of the game rules.
 */
@Composable
fun RulesScreen(onBack: () -> Unit) {
    // The backdrop is drawn behind everything. The Scaffold's transparent container lets it show
    // through.
    TabletopBackdrop {
    Scaffold(
        topBar = { RulesScreenTopBar(onBack) },
        containerColor = Color.Transparent,
    ) { padding ->
        val rules = rememberRulesText()
        // Scaffold padding keeps the list clear of the top bar. contentPadding then adds 20dp at
        // the sides and bottom and 16dp at the top.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(20.dp, 16.dp, 20.dp, 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Item order here is the order the sections appear on screen.
            item { RulesSection(rules.getObjective(), rules.getObjectiveBody()) }
            item { RulesSection(rules.getSetup(), rules.getSetupBody()) }
            item {
                RulesSection(rules.getTurnOrder(), rules.getTurnOrderBody()) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.getRobberDiscardNote(),
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.getOtherPlayersTrade(),
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                RulesSection(rules.getDevelopmentCards(), rules.getDevelopmentCardsBody()) {
                    Spacer(Modifier.height(16.dp))
                    RuleCostCard(rules.getDevCardCost(), Catalogs.DEV_CARD_COST)
                    Spacer(Modifier.height(16.dp))
                    // Stacked spacers add up: the three here leave 48dp between the cost card and
                    // the note.
                    Spacer(Modifier.height(16.dp))
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.getOnePerTurnInfo(),
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    // The two tiles and the note share one row, centred vertically with 16dp gaps.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        DevCardTile(DevCardType.KNIGHT)
                        DevCardTile(DevCardType.VICTORY_POINT)
                        Text(
                            text = rules.getDevCardVpNote(),
                            color = CatanColors.walnutDark,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            item {
                RulesSection(rules.getCities(), rules.getCitiesBody()) {
                    Spacer(Modifier.height(16.dp))
                    RuleCostCard(rules.getOneResourceNote(), Catalogs.CITY_COST)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.getCityUpgradeNote(),
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                RulesSection(rules.getHarbors(), rules.getHarborsBody()) {
                    Spacer(Modifier.height(16.dp))
                    RuleCostCard(rules.getThreeForOneNote(), Catalogs.THREE_TO_ONE_RATIO)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.getGeneralNote(),
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                RulesSection(rules.getAchievements(), rules.getAchievementsBody()) {
                    Spacer(Modifier.height(16.dp))
                    RuleCostCard(rules.getLongestRoadNote(), Catalogs.LONGEST_ROAD_MIN)
                    Spacer(Modifier.height(16.dp))
                    // Two spacers leave 32dp before this note.
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.getLostStolenNote(),
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Three spacers leave 48dp before the special-cards note.
                    Spacer(Modifier.height(16.dp))
                    Spacer(Modifier.height(16.dp))
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = rules.getSpecialCardsNote(),
                        color = CatanColors.walnutDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Adds 16dp after the last section, on top of the 20dp bottom content padding.
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
    }
}

/**
 * A full-width card with the title on the left and the cost pills on the right. It is internal so
 * other screens in this module can reuse it.
 */
@Composable
internal fun RuleCostCard(title: String, cost: Map<ResourceType, Int>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = CatanColors.parchmentWarm,
        border = BorderStroke(1.dp, CatanColors.parchmentBorder),
    ) {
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

/**
 * Music state belongs to the caller: it defaults to on with a no-op toggle. The other toggles and
 * the name are edited locally and written only through the bottom bar.
 */
@Composable
fun SettingsScreen(
    settingsRepository: SettingsRepository,
    onBack: () -> Unit,
    musicEnabled: Boolean = true,
    onToggleMusic: () -> Unit = {},
) {
    // AppSettings() is shown until the flow first emits. Collection pauses while the lifecycle is
    // below STARTED.
    val saved by settingsRepository.settingsFlow.collectAsStateWithLifecycle(initialValue = AppSettings())
    // Tied to this composition, so any save launched from the bottom bar is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Remembered so the same host survives recomposition. The bottom bar posts to it and the
    // snackbar host displays it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the saved value, so each new emission from the repository replaces any local edit
    // with the stored value. Until the first emission, the fields show the AppSettings() defaults.
    var displayName by remember(saved.displayName) { mutableStateOf(saved.displayName) }
    var soundEnabled by remember(saved.soundEnabled) { mutableStateOf(saved.soundEnabled) }
    var hapticsEnabled by remember(saved.hapticsEnabled) { mutableStateOf(saved.hapticsEnabled) }
    var fastBots by remember(saved.fastBots) { mutableStateOf(saved.fastBots) }
    // Not keyed on saved settings. It is read once from LocaleManager when first composed, and is
    // passed only to the content, not to the bottom bar.
    var selectedLang by remember { mutableStateOf(LocaleManager.currentLanguage()) }
    // Resolved here during composition because the bottom bar shows it from a coroutine, where the
    // composable stringResource cannot be called.
    val savedMsg = stringResource(R.string.settings_saved)

    TabletopBackdrop {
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
                onDisplayNameChange = { displayName = it },
                selectedLang = selectedLang,
                onLanguageSelected = { selectedLang = it },
                soundEnabled = soundEnabled,
                onSoundEnabledChange = { soundEnabled = it },
                musicEnabled = musicEnabled,
                onToggleMusic = onToggleMusic,
                hapticsEnabled = hapticsEnabled,
                onHapticsEnabledChange = { hapticsEnabled = it },
                fastBots = fastBots,
                onFastBotsChange = { fastBots = it },
                padding = padding,
            )
        }
    }
}
