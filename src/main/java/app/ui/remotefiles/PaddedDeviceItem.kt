/*
 * Places the remote browse setup card as a lazy list item, inset 16dp horizontally and 8dp
 * vertically.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritabex.app.data.model.RemoteDeviceInfo

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.PaddedDeviceItem(
    busy: Boolean,
    onSelect: ((RemoteDeviceInfo) -> Unit)?,
) {
    // busy and onSelect pass through unchanged, and a null onSelect is forwarded as null.
    RemoteFilesComposables.remoteBrowseSetupCard(
        busy = busy,
        onSelect = onSelect,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
