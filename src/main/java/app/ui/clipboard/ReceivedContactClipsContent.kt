/*
 * Renders a titled list of clipboard records received from contacts, with one block per record and
 * dividers between blocks. For each record it resolves a sender label from the contact list, shows
 * a format-dependent preview, an optional comment box and an extra label while the record has not
 * been copied, then a row of action buttons. Every button hands the clicked view back through
 * onCopy, onSecondaryAction or onDelete. The composable keeps no state of its own, so what it
 * shows comes only from its parameters.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.clipboard.ContactClipboardHistoryView
import app.ui.theme.LocalAppColors

import com.foldpair.app.R
import contacts.Contact

@Composable
internal fun ReceivedContactClipsContent(
    records: List<ContactClipboardHistoryView>,
    contacts: List<Contact>,
    onCopy: (ContactClipboardHistoryView) -> Unit,
    onSecondaryAction: (ContactClipboardHistoryView) -> Unit,
    onDelete: (ContactClipboardHistoryView) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(R.string.clipboard_from_contacts),
            style = MaterialTheme.typography.titleMedium
        )
        // The index is used only to decide where dividers go.
        records.forEachIndexed { index, view ->
            val record = view.record
            val preview = view.textPreview
            val comment = view.comment
            // Ids are compared with dashes removed and case ignored, so a hyphenated id and its
            // plain form match. The first matching contact wins, and no match leaves sender null.
            val sender = contacts.firstOrNull { contact ->
                contact.contactUserId.replace("-", "")
                    .equals(record.senderParticipantId.replace("-", ""), ignoreCase = true)
            }
            // A divider goes before every record but the first, so n records get n-1 dividers.
            if (index > 0) {
                HorizontalDivider(color = LocalAppColors.current.divider)
            }
            // The label falls back in order: the contact's effective name, then the record's
            // senderLabel, then the first 8 characters of the participant id. Blank values are
            // skipped rather than shown.
            val label = sender?.getEffectiveName()?.takeIf(String::isNotBlank)
                ?: record.senderLabel.takeIf(String::isNotBlank)
                ?: record.senderParticipantId.take(8)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.clipboard_received_from, label),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = stringResource(R.string.clipboard_history_received),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    text = when {
                        // Format 3 is checked first and shows a size in KB. Integer division
                        // rounds down and coerceAtLeast lifts 0 to 1, so 500 bytes shows 1 and
                        // 3000 bytes shows 2.
                        record.format == 3 -> stringResource(R.string.clipboard_image_kb, (record.bundleLength / 1024).coerceAtLeast(1))
                        // For any other format a non-empty preview wins. Format 2 and the
                        // remaining formats fall back to fixed labels only when the preview is
                        // null or empty.
                        !preview.isNullOrEmpty() -> preview
                        record.format == 2 -> stringResource(R.string.clipboard_rich_text)
                        else -> stringResource(R.string.clipboard_text)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                // The comment box appears only for a non-empty comment. Its body comes from
                // ContactClipCommentContent, whose result is invoked here as a composable.
                if (!comment.isNullOrEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        ContactClipCommentContent(view, record)()
                    }
                }
                // This label shows only while copiedOnce is false.
                if (!record.copiedOnce) {
                    Text(
                        text = stringResource(R.string.contact_clipboard_history_received),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(
                        onClick = { onCopy(view) },
                        modifier = Modifier.testTag("contact_clip_copy_${record.offerId}")
                    ) {
                        ContactClipCopyButtonContent(record)
                    }
                    // Records whose preview is null or empty get only the copy and delete buttons.
                    if (!preview.isNullOrEmpty()) {
                        IconButton(
                            onClick = { onSecondaryAction(view) },
                            content = receivedClipSaveIcon
                        )
                    }
                    IconButton(
                        onClick = { onDelete(view) },
                        content = receivedClipDeleteIcon
                    )
                }
            }
        }
    }
}

// The save and delete icons of a received clip: the first commit's singleton bodies of
// ClipboardScreen.kt (lambda-17 and lambda-18).
private val receivedClipSaveIcon = composableLambdaInstance(1516659777, false, SaveAsClipIcon.INSTANCE) as @Composable () -> Unit
/**
 * Held as a top-level value like the save icon above, so every record's delete button reuses the
 * same instance.
 */
private val receivedClipDeleteIcon = composableLambdaInstance(87978214, false, DeleteIcon.INSTANCE) as @Composable () -> Unit
