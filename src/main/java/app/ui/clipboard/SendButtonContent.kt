/*
 * Fills a button row with a progress spinner while sending or a paste icon otherwise, then an 8 dp
 * gap, then a label capped at two lines with an ellipsis.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

/** Content of the send button: a spinner while sending, else the paste icon, then the label. */
@Composable
fun RowScope.SendButtonContent(
    sending: Boolean,
    hasCustomLabel: Boolean,
    customLabel: String?,
    defaultLabel: String
) {
    // Toggling sending swaps the spinner and the icon.
    if (sending) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // contentDescription is null, so the icon is not announced on its own and the label
        // carries the meaning.
        Icon(
            imageVector = Icons.Default.ContentPaste,
            contentDescription = null,
        )
    }
    Spacer(modifier = Modifier.width(8.dp))
    // With hasCustomLabel set, a non-null customLabel is used as is, and a null one falls back to
    // the sending or send-clipboard string. Without it, defaultLabel is shown whatever sending is;
    // for example, hasCustomLabel false with sending true still shows defaultLabel.
    val text = if (hasCustomLabel) {
        customLabel ?: stringResource(
            if (sending) {
                R.string.transfer_actions_sending
            } else {
                R.string.transfer_actions_send_clipboard
            }
        )
    } else {
        defaultLabel
    }
    Text(
        text = text,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}
