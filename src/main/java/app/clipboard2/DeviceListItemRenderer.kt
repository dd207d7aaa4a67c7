/*
 * Adds device rows to a lazy list. Cached devices become plain list items, and the selected one
 * gets a check mark. Remote devices are drawn through a private composable row that is clickable
 * only when the device allows remote browsing. A tap on a cached row goes back to the caller
 * through onPickDevice. A tap on a remote row goes to the view model's selectDevice together with
 * the list state's action token.
 */
package app.clipboard2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import app.ui.remotefiles.FileListState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.DeviceRowContent
import androidx.compose.runtime.Composable
import app.ui.theme.Dimens
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.RemoteDeviceInfo

/** Rows of cached devices; tapping a row picks that device. */
internal fun LazyListScope.cachedDeviceItems(
    devices: List<CachedDevice>,
    selectedDeviceId: String,
    onPickDevice: (CachedDevice) -> Unit,
) {
    // The headline shows the device name and falls back to the id when the name is null, so an
    // unnamed device shows its id on both lines.
    items(devices) { device ->
        ListItem(
            headlineContent = { Text(device.deviceName ?: device.deviceId) },
            modifier = Modifier.fillMaxWidth().clickable {
                onPickDevice(device)
            },
            supportingContent = { Text(device.deviceId) },
            leadingContent = { Icon(Icons.Default.Phone, contentDescription = null) },
            trailingContent = {
                if (device.deviceId == selectedDeviceId) {
                    // The check mark appears only on rows whose id equals selectedDeviceId, so no
                    // row is marked when that id matches none of them.
                    Icon(Icons.Default.Check, contentDescription = null)
                }
            },
        )
    }
}

/** Rows of remote devices; only devices that allow remote browsing are clickable. */
internal fun LazyListScope.remoteDeviceItems(
    devices: List<RemoteDeviceInfo>,
    viewModel: RemoteBrowseViewModel,
    state: FileListState,
) {
    // The click lambda reads state.actionToken when the row is tapped, not when the row is built.
    // When the token is null at that moment, the tap does nothing.
    items(devices) { info ->
        deviceRow(
            info,
            if (info.canBrowseRemotely) {
                { state.actionToken?.let { viewModel.selectDevice(info, it) } }
            } else {
                null
            },
            Modifier.padding(bottom = Dimens.listSpacing),
        )
    }
}

/** One remote device row; clickable only when [onClick] is given. */
@Composable
private fun deviceRow(info: RemoteDeviceInfo, onClick: (() -> Unit)?, modifier: Modifier) {
    // The clickable modifier is added only for a non-null onClick, so rows built without it get no
    // click handling.
    ListItem(
        headlineContent = { DeviceRowContent(info) },
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
    )
}
