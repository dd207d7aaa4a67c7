/*
 * Draws a Material 3 badge that shows a destination's badge count as text, with a test tag built
 * from its route.
 */
package app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun BoxScope.NavigationBadgeContent(navItem: PritaBexNavigationDestination) {
    // For route "inbox" the tag is nav_inbox_badge.
    val badgeTestTag = "nav_${navItem.route}_badge"
    Badge(
        modifier = Modifier.testTag(badgeTestTag),
        content = {
            Text(text = navItem.badgeCount.toString())
        }
    )
}
