/*
 * Turns the solo setup screen's config into a new local game. It generates a board under a fresh
 * id and wraps it in a LocalGameSession and GameViewModel. That view model goes into the shared
 * activeGameViewModel holder, and the route then navigates to "game". Back just pops the stack.
 */
package com.telvovio.catan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvovio.catan.engine.BoardGenerator
import com.telvovio.catan.game.GameViewModel
import com.telvovio.catan.game.LocalGameSession
import com.telvovio.catan.menu.SoloSetupScreen
import com.telvovio.catan.persistence.AppSettings
import java.util.UUID

@Composable
fun AnimatedContentScope.SoloSetupRoute(
    backStackEntry: NavBackStackEntry,
    activity: MainActivity,
    navController: NavHostController,
    settings: State<AppSettings>,
    activeGameViewModel: MutableState<GameViewModel?>
) {
    // The game id is "solo_" plus the first 8 characters of a random UUID, for example
    // "solo_3f2a9c1e".
    SoloSetupScreen(
        defaultHumanName = settings.value.displayName,
        onBack = { navController.popBackStack() },
        onStartGame = { config ->
            val gameId = "solo_${UUID.randomUUID().toString().take(8)}"
            val game = BoardGenerator.createNewGame(
                gameId = gameId,
                config = config
            )
            val delay = if (settings.value.fastBots) 500L else 1200L
            val session = LocalGameSession(
                initialState = game,
                saveRepository = activity.container.gameSaveRepository,
                botDelayMs = delay
            )
            activeGameViewModel.value = GameViewModel(session)
            navController.navigate("game") {
                // Without inclusive, popUpTo clears the entries above "home", such as solo_setup,
                // but keeps home itself, so Back from the game lands on home.
                popUpTo("home")
            }
        }
    )
}
