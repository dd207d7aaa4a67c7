/*
 * Wraps a navigation controller as a one-argument callback whose behaviour is fixed by kind. Kind
 * 0 configures navigation options, and any other kind navigates to a route.
 */
package app.startup

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

    class NavigationCallback(
        private val navController: NavHostController,
        private val kind: Int,
    ) : Function1<Any?, Unit> {
        override fun invoke(value: Any?) {
            when (kind) {
                0 -> {
            val navigate = value as NavOptionsBuilder
            // Popping to the start destination with saved state, single-top and restore lets
            // reselecting a tab reuse its back stack rather than stacking copies.
            navigate.popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            navigate.launchSingleTop = true
            navigate.restoreState = true
            Unit
                }
                else -> {
            // The argument must be a String here; any other type throws ClassCastException.
            val targetRoute = value as String
            navigateToTab(navController, targetRoute)
            Unit
                }
            }
        }
    }
