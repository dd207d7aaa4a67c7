/*
 * Builds the two-line top-bar title from the current BrowserState. The first line is the last
 * breadcrumb's name, or fallbackTitle when there are no crumbs. Beneath it comes the device name
 * when one is known. Each line is cut to a single line with an ellipsis.
 */
package app.ui.sharedfolder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

class BrowserTitleContent(
    private val state: State<BrowserState>,
    private val fallbackTitle: String
) {
    @Composable
    operator fun invoke() {
        // Any other BrowserState subtype yields no crumbs, so the title falls back to
        // fallbackTitle.
        val crumbsForTitle: List<SharedFolderCrumb> = when (val it = state.value) {
            is ListingState -> it.crumbs
            is LoadingState -> it.crumbs
            is FailedState -> it.crumbs
            else -> emptyList()
        }
        // Only a listing always carries a device. Loading and failed states may hold null, and
        // then the second line is left out.
        val deviceName: String? = when (val it = state.value) {
            is ListingState -> it.device.deviceName
            is LoadingState -> it.device?.deviceName
            is FailedState -> it.device?.deviceName
            else -> null
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With crumbs [Docs, Photos] the title reads Photos.
            val lastCrumb: SharedFolderCrumb? = crumbsForTitle.lastOrNull()
            Text(
                text = lastCrumb?.name ?: fallbackTitle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            deviceName?.let { name ->
                Text(
                    text = name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
