/*
 * Hosts the tutorial game route by rendering GameScreen for a game view model and tutorial session
 * kept in shared mutable state, and by turning tutorial callbacks into session calls and
 * navigation. Both holders must be set before this route is shown. Skip, free-play and
 * exit-to-home each launch completeTutorial on the given scope without waiting, then act on the
 * session at once. Exiting closes the session, clears both holders and pops back to home.
 */
package com.telvovio.catan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvovio.catan.game.GameScreen
import com.telvovio.catan.game.GameViewModel
import com.telvovio.catan.persistence.AppSettings
import com.telvovio.catan.tutorial.TutorialGameSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TutorialRouteContent(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val onToggleMusic: () -> Unit,
    private val scope: CoroutineScope,
    private val activeGameViewModel: MutableState<GameViewModel?>,
    private val activeTutorialSession: MutableState<TutorialGameSession?>,
    private val settings: State<AppSettings>,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Returning early draws nothing, which can happen after exitTutorial nulls the holders
        // while this entry is still composed.
        val vm = activeGameViewModel.value ?: return
        val tutorialSession = activeTutorialSession.value ?: return

        val tutorialGuide = tutorialSession.tutorialState.collectAsStateWithLifecycle()

        CompleteTutorialIfDone(activity, tutorialGuide)

        // Keyed on the session, so the effect is disposed and recreated if another session becomes
        // active, and disposed when this content leaves composition.
        DisposableEffect(tutorialSession) {
            TutorialSessionDisposable(tutorialSession)
        }

        GameScreen(
            viewModel = vm,
            soundEffects = activity.container.soundEffects,
            soundEnabled = settings.value.soundEnabled,
            hapticsEnabled = settings.value.hapticsEnabled,
            onBackToHome = {
                exitTutorial(tutorialSession, navController, activeTutorialSession, activeGameViewModel)
            },
            musicEnabled = settings.value.musicEnabled,
            onToggleMusic = onToggleMusic,
            tutorialState = tutorialSession.tutorialState,
            onTutorialAdvance = { tutorialSession.advanceStep() },
            onSkipTutorial = {
                scope.launch {
                    // Completion runs in the background; skipTutorial below is called immediately
                    // rather than after it finishes.
                    completeTutorial(activity)
                }
                tutorialSession.skipTutorial()
            },
            onContinueFreePlay = {
                scope.launch {
                    completeTutorial(activity)
                }
                tutorialSession.continueFreePlay()
            },
            onExitTutorialToHome = {
                scope.launch {
                    completeTutorial(activity)
                }
                exitTutorial(tutorialSession, navController, activeTutorialSession, activeGameViewModel)
            },
        )
    }

    // Closes the tutorial, clears the active session and game, and returns to the home route.
    private fun exitTutorial(
        tutorialSession: TutorialGameSession,
        navController: NavHostController,
        activeTutorialSession: MutableState<TutorialGameSession?>,
        activeGameViewModel: MutableState<GameViewModel?>,
    ) {
        // Holders are cleared before navigating, so a recomposition of this route during the exit
        // hits the early returns instead of using a closed session.
        tutorialSession.close()
        activeTutorialSession.value = null
        activeGameViewModel.value = null
        // With inclusive false, home stays on the back stack as the top entry and every entry
        // above it is removed.
        navController.popBackStack("home", inclusive = false)
    }
}
