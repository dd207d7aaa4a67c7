/*
 * Draws a banner row that pairs a message supplied by the caller with a trailing button whose
 * label comes from string resources. The message is fixed when the object is built, so showing
 * different text needs a new instance. The object is invoked as a composable.
 */
package app.startup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

internal class PendingDeviceApprovalBannerContent(
    private val message: String,
    private val onAction: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // onAction is passed through unchanged, so whatever the button triggers is decided
            // entirely by the caller.
            TextButton(onClick = onAction) {
                Text(stringResource(R.string.pending_device_approval_banner_action))
            }
        }
    }
}
