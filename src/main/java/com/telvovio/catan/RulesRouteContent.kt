/*
 * Shows the rules screen for its navigation route; the class only holds the nav controller, so
 * MainContent can remember a single instance and call its invoke inside the route lambda.
 */
package com.telvovio.catan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telvovio.catan.menu.RulesScreen

internal class RulesRouteContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Returns to whichever destination opened the rules screen.
        RulesScreen(onBack = { navController.popBackStack() })
    }
}
