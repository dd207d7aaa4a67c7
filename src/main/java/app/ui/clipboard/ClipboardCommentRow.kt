/*
 * Shows a full-width row for a contact clipboard comment, with a warning on the left that appears
 * only when the status is TooLong and a length counter on the right.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.clipboard.CommentLengthState
import app.clipboard.ContactClipboardCommentResult
import com.foldpair.app.R

@Composable
fun ContactClipboardCommentRow(
    state: ContactClipboardCommentResult,
    length: Int,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The text is empty rather than omitted when not TooLong, so SpaceBetween still has two
        // children and keeps the counter at the right edge; the error colour goes with the
        // warning.
        Text(
            text =
                if (state.status == CommentLengthState.TooLong) stringResource(R.string.contact_clipboard_comment_shorten)
                else "",
            color =
                if (state.status == CommentLengthState.TooLong) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
        )
        // Formats the current length against a fixed 4096 limit, so a 120-character comment gets
        // 120 and 4096.
        Text(
            text =
                stringResource(
                    R.string.contact_clipboard_comment_count,
                    length,
                    4096,
                )
        )
    }
}
