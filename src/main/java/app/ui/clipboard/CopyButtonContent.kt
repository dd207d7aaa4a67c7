/*
 * Draws the inside of a copy button in a row: a 16 dp copy icon, a 6 dp gap and a text label.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R
import com.pritabex.app.data.clipboard.ContactClipboardHistoryRecord

@Composable
internal fun RowScope.ContactClipCopyButtonContent(
    record: ContactClipboardHistoryRecord,
) {
    run {
        // The icon has no content description, so only the label that follows is announced.
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(
                if (record.copiedOnce) {
                    R.string.contact_clipboard_copy_again
                } else {
                    R.string.clipboard_copy
                }
            ),
        )
    }
}
