/*
 * Shows the studio splash and, once it finishes, sets hasShownStudioSplash before replacing the
 * splash with the home route.
 */
package com.telvovio.catan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvovio.catan.menu.StudioSplashScreen

internal class SplashRouteContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        StudioSplashScreen(
            onFinished = {
                hasShownStudioSplash = true
                navController.navigate("home") {
                    // Popping splash inclusively drops it from the back stack, so Back from home
                    // cannot return to the splash.
                    popUpTo("splash") { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
}
