/*
 * Builds one device row for a lazy list. It derives a display identity from a CachedDevice: the
 * name, an optional id suffix, the status label and kind, and which actions are allowed. It also
 * works out whether the clipboard toggle shows as on, then passes all of this with two remembered
 * callbacks to LazyItemsHelper.DeviceRow.
 */
package app.ui.devices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.clipboard2.ActionCallback
import app.clipboard2.ItemActionDispatcher
import app.ui.components.DeviceItemAction
import com.pritabex.app.data.db.CachedDevice

// Renders a single device row inside a lazy list scope. When the device's name
// occurs more than once in the roster, the last six characters of its id are
// shown as well.
@Composable
fun LazyItemScope.DeviceListItem(
    index: Int,
    devices: List<CachedDevice>,
    roster: List<CachedDevice>,
    viewModel: DevicesViewModel,
    connectedIds: State<Set<String>>,
    pendingRemoval: MutableState<CachedDevice?>,
) {
    val device = devices[index]
    val name = device.deviceName?.takeIf { it.isNotBlank() } ?: "Unknown Device"
    // Applies the same blank-name fallback, so two unnamed devices collide too. The count includes
    // this device, so "Pixel" plus one "pixel" gives 2 and the suffix shows; an id such as
    // "abc123def456" adds "def456".
    val nameCollisions = roster.count { other ->
        (other.deviceName?.takeIf { it.isNotBlank() } ?: "Unknown Device").equals(name, ignoreCase = true)
    }
    val identity = DeviceRowIdentity(
        name = name,
        idSuffix = if (nameCollisions > 1) device.deviceId.takeLast(6) else null,
        statusLabel = when {
            // Revoked is checked before online, so a revoked device still reported online shows
            // "Revoked" with the Error kind.
            device.isRevoked -> "Revoked"
            device.isOnline -> "Online"
            else -> "Unavailable"
        },
        statusKind = when {
            device.isRevoked -> DeviceItemAction.Error
            device.isOnline -> DeviceItemAction.Online
            else -> DeviceItemAction.Unavailable
        },
        canChangeSettings = !device.isRevoked,
        canRevoke = !device.isCurrentDevice && !device.isRevoked,
    )
    val clipboardActive = if (device.isCurrentDevice) {
        device.clipboardEnabled
    } else {
        // Other devices count as active only while their id is in the connected set, and reading
        // value here recomposes the row when that set changes.
        device.deviceId in connectedIds.value
    }
    val onSettings = remember(viewModel, device) {
        ItemActionDispatcher(3, viewModel, device)
    }
    val onRevoke = remember(device) {
        ActionCallback(device, pendingRemoval)
    }
    LazyItemsHelper.DeviceRow(device, identity, clipboardActive, onSettings, onRevoke)
}
