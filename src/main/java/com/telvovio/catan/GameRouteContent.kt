/*
 * Shows the game screen for the view model held in shared state, passing in the activity's sound
 * effects and the current settings.
 */
package com.telvovio.catan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.telvovio.catan.game.GameScreen
import com.telvovio.catan.game.GameViewModel
import com.telvovio.catan.persistence.AppSettings

@Composable
internal fun GameRouteContent(
    activity: MainActivity,
    navController: NavHostController,
    settings: State<AppSettings>,
    activeGameViewModel: MutableState<GameViewModel?>,
    onToggleMusic: () -> Unit
) {
    // While no view model is held nothing is drawn; the effect is keyed on the view model, so a
    // new one gets its own dispose.
    activeGameViewModel.value?.let { vm ->
        // The view model is built by hand, so leaving the game is what closes its session.
        DisposableEffect(vm) { onDispose { vm.onCleared() } }
        // Going home clears the shared view model, which disposes the effect above, then pops back
        // while keeping the home entry itself.
        GameScreen(
            viewModel = vm,
            soundEffects = activity.container.soundEffects,
            soundEnabled = settings.value.soundEnabled,
            hapticsEnabled = settings.value.hapticsEnabled,
            onBackToHome = {
                activeGameViewModel.value = null
                navController.popBackStack("home", inclusive = false)
            },
            musicEnabled = settings.value.musicEnabled,
            onToggleMusic = onToggleMusic
        )
    }
}
