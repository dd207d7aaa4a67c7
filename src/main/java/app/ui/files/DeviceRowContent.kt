/*
 * Renders one device entry inside a row as two stacked texts: a display name, and a short online
 * or offline label chosen from the device's isOnline flag.
 */
package app.ui.files

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import format.AppForegroundState
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice

@Composable
internal fun RowScope.DeviceRowContent(
    deviceNames: Map<String, String>,
    device: CachedDevice
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The name is chosen in this order: the deviceNames entry for this deviceId, then the
        // cached deviceName, and only when both are null the label for the device's platform.
        Text(text = deviceNames[device.deviceId] ?: device.deviceName ?: stringResource(AppForegroundState.labelResFor(device.platform)))
        Text(
            text = stringResource(if (device.isOnline) R.string.files_online_short else R.string.files_offline_later),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
