/*
 * Renders one device row: a platform label above a status chip whose text and style are chosen
 * separately from the device flags.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.components.DeviceItemAction
import app.ui.components.PritaBexStatus
import com.foldpair.app.R
import com.pritabex.app.data.model.RemoteDeviceInfo
import format.AppForegroundState

@Composable
internal fun DeviceRowContent(device: RemoteDeviceInfo) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(AppForegroundState.labelResFor(device.platform)),
        )
        PritaBexStatus(
            text = stringResource(
                when {
                    // Branches are tried in order, so a revoked device reads revoked even if
                    // browse is online, and isBrowseOnline true reads online even when isOnline is
                    // false.
                    device.isRevoked -> R.string.remote_readiness_revoked
                    device.isBrowseOnline == true -> R.string.remote_readiness_online
                    !device.isOnline -> R.string.remote_readiness_offline
                    device.isBrowseOnline == null -> R.string.remote_readiness_unknown
                    else -> R.string.remote_readiness_heartbeat_missing
                },
            ),
            kind = when {
                // The style ignores isRevoked, so a revoked device that is online but cannot
                // browse remotely shows revoked text with the Waiting style.
                device.canBrowseRemotely -> DeviceItemAction.Online
                device.isOnline -> DeviceItemAction.Waiting
                else -> DeviceItemAction.Unavailable
            },
        )
    }
}
