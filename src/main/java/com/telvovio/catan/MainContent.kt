/*
 * Builds the app's navigation graph, where each route string maps to a screen and navigation is
 * done by calling navController with those strings. State that outlives a single route is
 * remembered here, above the NavHost: the collected settings, the active game view model, the
 * active tutorial session and one lobby view model. Routes given activeGameViewModel can replace
 * it, and the game route reads it. The waiting room fills it from the lobby's socket handoff
 * before navigating to "game". The splash route sets the process-wide flag that decides the start
 * destination.
 */
package com.telvovio.catan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.telvovio.catan.game.GameViewModel
import com.telvovio.catan.game.RemoteGameSession
import com.telvovio.catan.lobby.CreateTableScreen
import com.telvovio.catan.lobby.LobbyViewModel
import com.telvovio.catan.lobby.TableBrowserScreen
import com.telvovio.catan.lobby.WaitingRoomScreen
import com.telvovio.catan.persistence.AppSettings
import com.telvovio.catan.tutorial.TutorialGameSession
import kotlinx.coroutines.launch

/**
 * Set once the splash has finished. It lives as long as the process, so an activity recreated by a
 * language switch starts at "home".
 */
internal var hasShownStudioSplash = false

/** The navigation graph and the states its routes share. */
@Composable
internal fun MainContent(activity: MainActivity) {
    val container = activity.container
    val navController = rememberNavController()
    // Music stays off until the stored settings arrive, so a disabled setting never plays a note.
    val settings = container.settingsRepository.settingsFlow
        .collectAsStateWithLifecycle(initialValue = AppSettings(musicEnabled = false))
    // This scope is tied to MainContent's composition, so a settings write launched from it is
    // cancelled if MainContent leaves composition.
    val scope = rememberCoroutineScope()
    // No initial value is passed, so this is a StateFlow, and its current value is used on the
    // first frame.
    val hasSavedGame = container.gameSaveRepository.hasSavedGame.collectAsStateWithLifecycle()
    // Held above the NavHost, so a game set on one route is still present when the next route
    // composes; null means no game is active.
    val activeGameViewModel: MutableState<GameViewModel?> = remember { mutableStateOf(null) }
    val activeTutorialSession: MutableState<TutorialGameSession?> = remember { mutableStateOf(null) }
    // One lobby for the table browser, create table and the waiting room: a table entered on one
    // is the one the next shows.
    val lobbyViewModel = remember { LobbyViewModel(container.apiClient, container.settingsRepository) }
    // settings.value is read at tap time rather than when the lambda is built, so it flips the
    // latest stored flag; for example, a stored true writes false.
    val onToggleMusic: () -> Unit = {
        scope.launch { container.settingsRepository.setMusicEnabled(!settings.value.musicEnabled) }
    }
    // Sits outside the NavHost, so it stays in composition whichever route is showing.
    MusicSettingEffect(activity, settings)

    NavHost(navController, startDestination = if (hasShownStudioSplash) "home" else "splash") {
        // remember keeps one route object for this entry's composition. with() supplies it as the
        // receiver of its member extension invoke, while the route lambda's AnimatedContentScope
        // supplies the extension receiver.
        composable("splash") { entry ->
            with(remember { SplashRouteContent(navController) }) { invoke(entry) }
        }
        composable("home") { entry ->
            HomeRoute(entry, activity, navController, settings, scope, hasSavedGame, activeTutorialSession, activeGameViewModel)
        }
        composable("solo_setup") { entry ->
            SoloSetupRoute(entry, activity, navController, settings, activeGameViewModel)
        }
        // The MutableState itself is passed rather than its value, so GameRouteContent sees a view
        // model installed after this route was built.
        composable("game") {
            GameRouteContent(activity, navController, settings, activeGameViewModel, onToggleMusic)
        }
        composable("tutorial") { entry ->
            with(remember { TutorialRouteContent(activity, navController, onToggleMusic, scope, activeGameViewModel, activeTutorialSession, settings) }) { invoke(entry) }
        }
        composable("rules") { entry ->
            with(remember { RulesRouteContent(navController) }) { invoke(entry) }
        }
        composable("settings") { entry ->
            with(remember { SettingsRouteContent(activity, navController, onToggleMusic, settings) }) { invoke(entry) }
        }
        // The three lobby routes all get the same lobbyViewModel, so a table created or joined in
        // one is the state the next screen reads.
        composable("table_browser") {
            TableBrowserScreen(
                viewModel = lobbyViewModel,
                onBack = { navController.popBackStack() },
                onCreateTable = { navController.navigate("create_table") },
                onEnteredWaitingRoom = { navController.navigate("waiting_room") },
            )
        }
        // On success, popUpTo("table_browser") removes create_table before waiting_room is pushed,
        // so Back from the waiting room lands on the browser.
        composable("create_table") {
            CreateTableScreen(
                viewModel = lobbyViewModel,
                onBack = { navController.popBackStack() },
                onCreated = { navController.navigate("waiting_room") { popUpTo("table_browser") } },
            )
        }
        // Leaving pops back to table_browser, non-inclusive, which drops the waiting room and any
        // entries above the browser.
        composable("waiting_room") {
            WaitingRoomScreen(
                viewModel = lobbyViewModel,
                onBackToBrowser = { navController.popBackStack("table_browser", inclusive = false) },
                // The first game snapshot hands the table's socket to the online game session.
                onGameStarted = {
                    lobbyViewModel.handoffToRemoteGameSession()?.let { handoff ->
                        activeGameViewModel.value = GameViewModel(RemoteGameSession(container.apiClient, handoff))
                        // Reached only when the handoff is non-null; otherwise the user stays in
                        // the waiting room. popUpTo("home") clears the lobby routes, so Back from
                        // the game returns to home.
                        navController.navigate("game") { popUpTo("home") }
                    }
                },
            )
        }
    }
}
