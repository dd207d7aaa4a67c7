/*
 * Shows the comment of a contact clipboard history entry as a small label above the comment text,
 * in a padded column. The class is a composable function object that holds the view model and the
 * record, and invoke draws them.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.clipboard.ContactClipboardHistoryView
import com.foldpair.app.R
import com.pritabex.app.data.clipboard.ContactClipboardHistoryRecord

internal class ContactClipCommentContent(
    private val model: ContactClipboardHistoryView,
    private val record: ContactClipboardHistoryRecord,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(R.string.contact_clipboard_comment_label),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A null comment shows as empty text; the test tag ends with the record's offer id, so
            // offer id 42 gives "contact_clip_comment_42" and each record's comment can be found
            // on its own.
            Text(
                model.comment.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.testTag(
                    "contact_clip_comment_" + record.offerId
                )
            )
        }
    }
}
