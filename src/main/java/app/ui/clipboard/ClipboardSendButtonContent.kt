/*
 * Renders the inside of the clipboard send button: a small spinner while a send is in flight,
 * otherwise a text label.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R
import com.pritabex.app.data.repository.DeliveryStatus

@Composable
internal fun RowScope.ClipboardSendButtonContent(
    sending: Boolean,
    sendState: DeliveryStatus,
) {
    if (sending) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            stringResource(
                if (sendState == DeliveryStatus.Idle) R.string.clipboard_send
                else R.string.clipboard_retry,
            ),
        )
    }
}
