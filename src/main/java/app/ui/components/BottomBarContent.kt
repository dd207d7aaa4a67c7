/*
 * Emits the bottom navigation bar only when the scaffold state's placement is BottomBar. It wraps
 * the bar in AppNavigationChrome, passing the hinge configuration with hinge avoidance switched
 * on. In every other placement nothing is emitted.
 */
package app.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.adaptive.AdaptiveScaffoldState
import app.ui.adaptive.NavigationPlacement

/** Bottom bar slot of the adaptive scaffold; only filled when navigation sits at the bottom. */
internal class BottomBarContent(
    private val scaffoldState: AdaptiveScaffoldState,
    private val statusBarInsets: WindowInsets,
    private val navigationBarInsets: WindowInsets,
    private val items: List<NavigationDestination>,
    private val selectedRoute: String,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        if (scaffoldState.placement == NavigationPlacement.BottomBar) {
            AppNavigationChrome(
                hingePlacement = scaffoldState.config,
                modifier = Modifier.fillMaxWidth(),
                avoidHinge = true,
            ) {
                // BottomNavigationBar is built and invoked at once, with the insets, items,
                // selected route and callback forwarded unchanged.
                BottomNavigationBar(statusBarInsets, navigationBarInsets, items, selectedRoute, onNavigate)()
            }
        }
    }
}
