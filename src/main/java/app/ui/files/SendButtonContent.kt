/*
 * Fills a send button's row. While sending is true it shows a small progress spinner and a
 * "sending" label; otherwise it shows an upload icon and a "send file" label.
 */
package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

class SendButtonContent(
    private val sending: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (sending) {
            // The 18dp size and 2dp stroke keep the spinner close to icon size in the row.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            // The icon has no content description; the text label beside it names the action.
            Icon(
                imageVector = Icons.Default.Upload,
                contentDescription = null,
            )
        }
        // The spacer follows both branches, so the 8dp gap before the label is the same in either
        // state.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            stringResource(
                if (sending) R.string.transfer_actions_sending else R.string.transfer_actions_send_file,
            ),
        )
    }
}
