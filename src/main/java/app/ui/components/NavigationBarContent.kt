/*
 * Builds the bottom navigation bar. PritaBexBottomBar creates a NavigationBarContent and invokes
 * it inside the Material NavigationBar's row scope, which emits one NavigationBarItem per
 * destination in list order. An item is selected only when its route exactly equals selectedRoute,
 * so a null or unknown route selects nothing. A click only reports the item's route through
 * onNavigate.
 */
package app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.union
import androidx.compose.material3.NavigationBar
import app.ui.theme.FoldpairColors
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Navigation items shown inside the bottom NavigationBar. */
internal class NavigationBarContent(
    private val selectedRoute: String?,
    private val routes: List<PritaBexNavigationDestination>,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        for (item in routes) {
            val isSelected = selectedRoute == item.route
            // Every branch yields "nav_" followed by the route. For example, "files" gives
            // "nav_files" and an unlisted "history" gives "nav_history", so the tag for a route
            // stays predictable for UI tests.
            val platformTag = when (item.route) {
                "devices" -> "nav_devices"
                "clipboard" -> "nav_clipboard"
                "remote" -> "nav_remote"
                "files" -> "nav_files"
                "settings" -> "nav_settings"
                else -> "nav_${item.route}"
            }
            scope.NavigationBarItem(
                selected = isSelected,
                onClick = { onNavigate(item.route) },
                icon = rememberComposableLambda(159493087, true, ScaffoldSlotContent(item, 0)) as @Composable () -> Unit,
                modifier = Modifier.testTag(platformTag),
                label = { EllipsizedLabelContent(item) },
            )
        }
    }
}

/**
 * Bottom navigation bar of the adaptive scaffold, in the palette's navigation colour. Only the left
 * and right sides of the navigation-bar insets are added to the content insets.
 */
@Composable
fun PritaBexBottomBar(
    destinations: List<PritaBexNavigationDestination>,
    selectedRoute: String?,
    onDestinationSelected: (String) -> Unit,
    windowInsets: WindowInsets,
    contentWindowInsets: WindowInsets,
) {
    val content = NavigationBarContent(selectedRoute, destinations, onDestinationSelected)
    NavigationBar(
        modifier = Modifier.testTag("primary_navigation_bottom"),
        containerColor = FoldpairColors.current.navigationContainer,
        windowInsets = windowInsets.union(contentWindowInsets.only(WindowInsetsSides.Horizontal)),
    ) {
        content(this)
    }
}
