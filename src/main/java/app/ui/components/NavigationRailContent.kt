/*
 * Builds the navigation rail. PritaBexNavigationRail creates a NavigationRailContent and invokes
 * it inside the Material NavigationRail's column scope, which lists the destinations vertically in
 * list order. Selection, click reporting and test tags follow the same rules as the bottom bar, so
 * a null or unknown selectedRoute selects nothing. No window insets are passed here, so
 * NavigationRail uses its defaults.
 */
package app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.NavigationRail
import app.ui.theme.FoldpairColors
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Navigation items shown inside the NavigationRail, centred between two weighted spacers. */
internal class NavigationRailContent(
    private val selectedRoute: String?,
    private val routes: List<PritaBexNavigationDestination>,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // with(scope) is needed because Modifier.weight is only available as a ColumnScope
        // extension.
        with(scope) {
            // Matching weights on the leading and trailing spacers split the spare height evenly,
            // centring the items vertically. A 600 dp rail holding 300 dp of items gives each
            // spacer 150 dp.
            Spacer(Modifier.weight(1.0f))
            for (item in routes) {
                val isSelected = selectedRoute == item.route
                val platformTag = when (item.route) {
                    "devices" -> "nav_devices"
                    "clipboard" -> "nav_clipboard"
                    "remote" -> "nav_remote"
                    "files" -> "nav_files"
                    "settings" -> "nav_settings"
                    else -> "nav_${item.route}"
                }
                NavigationRailItem(
                    selected = isSelected,
                    onClick = { onNavigate(item.route) },
                    icon = rememberComposableLambda(-1454910937, true, ScaffoldSlotContent(item, 1)) as @Composable () -> Unit,
                    modifier = Modifier.testTag(platformTag),
                    label = rememberComposableLambda(2111738858, true, EllipsizedTextContent(item)) as @Composable () -> Unit,
                )
            }
            Spacer(Modifier.weight(1.0f))
        }
    }
}

/** Navigation rail form of the primary navigation, in the palette's navigation colour. */
@Composable
fun PritaBexNavigationRail(
    destinations: List<PritaBexNavigationDestination>,
    selectedRoute: String?,
    onDestinationSelected: (String) -> Unit,
) {
    val content = NavigationRailContent(selectedRoute, destinations, onDestinationSelected)
    NavigationRail(
        modifier = Modifier.testTag("primary_navigation_rail"),
        containerColor = FoldpairColors.current.navigationContainer,
    ) {
        content(this)
    }
}
