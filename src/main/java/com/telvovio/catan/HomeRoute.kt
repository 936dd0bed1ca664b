/*
 * Connects the home menu's buttons to navigation and builds the game objects that the tutorial and
 * game screens use. Starting the tutorial or resuming a save builds a session and wraps it in a
 * GameViewModel. That view model goes into the shared activeGameViewModel holder before
 * navigating. The tutorial path also stores its session in activeTutorialSession. Bot delay is
 * read from settings at the moment each button is pressed.
 */
package com.telvovio.catan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvovio.catan.game.GameViewModel
import com.telvovio.catan.game.LocalGameSession
import com.telvovio.catan.menu.HomeScreen
import com.telvovio.catan.persistence.AppSettings
import com.telvovio.catan.tutorial.TutorialGameSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AnimatedContentScope.HomeRoute(
    backStackEntry: NavBackStackEntry,
    activity: MainActivity,
    navController: NavHostController,
    settings: State<AppSettings>,
    scope: CoroutineScope,
    hasSavedGame: State<Boolean>,
    activeTutorialSession: MutableState<TutorialGameSession?>,
    activeGameViewModel: MutableState<GameViewModel?>
) {
    // Only the tutorial and resume callbacks touch the shared state holders; every other callback
    // just navigates by route name.
    HomeScreen(
        hasSavedGame = hasSavedGame.value,
        hasCompletedTutorial = settings.value.hasCompletedTutorial,
        onQuickPlay = {
            navController.navigate("solo_setup")
        },
        onPlayOnline = {
            navController.navigate("table_browser")
        },
        onPlayTutorial = {
            val delay = if (settings.value.fastBots) 350L else 800L
            val tutorialSession = TutorialGameSession(
                saveRepository = activity.container.gameSaveRepository,
                playerName = settings.value.displayName,
                botDelayMs = delay
            )
            activeTutorialSession.value = tutorialSession
            activeGameViewModel.value = GameViewModel(tutorialSession)
            navController.navigate("tutorial")
        },
        onResumeGame = {
            scope.launch {
                // The load runs in a coroutine launched on scope, so the click handler returns
                // before the save is read and navigation waits for the load.
                val game = activity.container.gameSaveRepository.loadGame()
                // A null result means nothing happens: no view model is set and no navigation
                // occurs.
                if (game != null) {
                    // This is read when the game is resumed, so a fastBots change made
                    // since launch still applies.
                    // Saved games use the slower 500/1200 ms pacing, while the
                    // tutorial uses 350/800.
                    val delay = if (settings.value.fastBots) 500L else 1200L
                    val session = LocalGameSession(
                        initialState = game,
                        saveRepository = activity.container.gameSaveRepository,
                        botDelayMs = delay
                    )
                    // Setting the holder before navigate replaces any earlier view model, so the
                    // holder already has the resumed session when "game" is shown.
                    activeGameViewModel.value = GameViewModel(session)
                    navController.navigate("game")
                }
            }
        },
        onViewRules = {
            navController.navigate("rules")
        },
        onSettings = { navController.navigate("settings") }
    )
}
