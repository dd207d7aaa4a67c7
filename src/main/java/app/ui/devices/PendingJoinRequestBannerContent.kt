/*
 * Renders a one-row banner for a pending join request. The row holds an icon, a title, a line
 * naming the joining device and its platform, and an approve button. The line also carries a count
 * of further waiting requests. The composable holds no state, and the button only forwards the tap
 * to onApprove.
 */
package app.ui.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.ui.theme.Dimens
import com.pritabex.app.data.model.PendingJoinRequest
import com.foldpair.app.R

@Composable
internal fun PendingJoinRequestBannerContent(
    request: PendingJoinRequest,
    extraCount: Int,
    onApprove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(Dimens.spacing),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing),
    ) {
        Icon(Icons.Default.PersonAdd, contentDescription = null)
        // weight(1f) gives the text column all width left over after the icon and button, so the
        // button stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.devices_approval_needed),
                fontWeight = FontWeight.SemiBold,
            )
            // A blank platform falls back to the unknown-platform string, so name "Tab" with
            // platform "" reads "Tab · " followed by that string.
            val device = request.joiningDeviceName + " · " + request.joiningPlatform.ifBlank {
                stringResource(R.string.devices_unknown_platform)
            }
            // Only a positive extraCount adds text; 0 gives an empty suffix. The suffix is
            // appended with no separator, so 2 yields device text plus the formatted "more" string
            // for 2.
            val extra = if (extraCount > 0) stringResource(R.string.devices_additional_more, extraCount) else ""
            Text(
                text = device + extra,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TextButton(onClick = onApprove) {
            Text(stringResource(R.string.pending_device_approval_banner_action))
        }
    }
}
