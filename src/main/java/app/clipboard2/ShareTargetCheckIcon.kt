/*
 * Shows a check-circle icon in the primary colour for a share target. The selected device gets the
 * "selected" description; otherwise an online device gets the "online" description. An unselected
 * offline device shows nothing.
 */
package app.clipboard2

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice

@Composable
fun ShareTargetCheckIcon(deviceId: String?, device: CachedDevice) {
    // Selection is tested first, so a selected online device shows only the selected icon.
    if (deviceId == device.deviceId) {
        Icon(Icons.Default.CheckCircle, stringResource(R.string.share_selected), tint = MaterialTheme.colorScheme.primary)
    } else if (device.isOnline) {
        Icon(Icons.Default.CheckCircle, stringResource(R.string.share_online_desc), tint = MaterialTheme.colorScheme.primary)
    }
}
