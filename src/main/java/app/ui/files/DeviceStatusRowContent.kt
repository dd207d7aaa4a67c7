/*
 * Shows a device as two stacked text lines that fill the row's width: a display name, then the
 * platform label joined to a fixed status string.
 */
package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import com.pritabex.app.data.db.CachedDevice
import format.AppForegroundState

internal class DeviceStatusRowContent(
    private val deviceNames: Map<String, String>,
    private val device: CachedDevice,
) {

    @Composable
    fun RowScope.content() {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            // A name from the deviceNames map, looked up by deviceId, takes priority over the name
            // stored on the cached device.
            val name = deviceNames[device.deviceId] ?: device.deviceName
            androidx.compose.material3.Text(text = name ?: androidx.compose.ui.res.stringResource(AppForegroundState.labelResFor(device.platform)))
            // The status part is always the clipboard_device_status_offline string, because
            // nothing here reads the device's actual state.
            androidx.compose.material3.Text(
                text = "${androidx.compose.ui.res.stringResource(AppForegroundState.labelResFor(device.platform))} · ${androidx.compose.ui.res.stringResource(com.foldpair.app.R.string.clipboard_device_status_offline)}",
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall
            )
        }
    }
}
