/*
 * Supplies the settings destination's content: invoking it inside an animated navigation scope
 * shows SettingsScreen wired to the activity container's settings repository and the shared music
 * toggle.
 */
package com.telvovio.catan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvovio.catan.menu.SettingsScreen
import com.telvovio.catan.persistence.AppSettings

internal class SettingsRouteContent(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val onToggleMusic: () -> Unit,
    private val settings: State<AppSettings>,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Reading settings.value here makes a change to the shared AppSettings state recompose the
        // screen with the new music flag.
        SettingsScreen(
            settingsRepository = activity.container.settingsRepository,
            onBack = { navController.popBackStack() },
            musicEnabled = settings.value.musicEnabled,
            onToggleMusic = onToggleMusic,
        )
    }
}
