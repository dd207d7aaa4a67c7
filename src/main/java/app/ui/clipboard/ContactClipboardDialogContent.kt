/*
 * Draws the body of a dialog that sends the clipboard to a contact: a radio list of contacts with
 * presence, an optional comment field and an error line. The content holds no state of its own.
 * The selection, comment text, length result, error and sending flag all come from the caller.
 * Changes go back only through onContactSelect and onCommentChange. While isSending is true, every
 * row, radio button and the comment field are disabled, so the choice and comment cannot change
 * during a send.
 */
package app.ui.clipboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.clipboard.CommentLengthState
import app.clipboard.ContactClipboardCommentResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.platform.LocalContext
import app.ui.contacts.presenceLabel
import contacts.Presence
import com.foldpair.app.R
import contacts.Contact

@Composable
internal fun ContactClipboardDialogContent(
    contacts: List<Contact>,
    selectedId: String?,
    onContactSelect: (Contact) -> Unit,
    commentText: String,
    onCommentChange: (String) -> Unit,
    commentState: ContactClipboardCommentResult,
    commentLimit: Int,
    commentError: String?,
    isSending: Boolean,
    showPlainFallback: Boolean,
    showPreview: Boolean
) {
    // An empty list draws only this message. The comment field and any commentError are then not
    // shown at all.
    if (contacts.isEmpty()) {
        Text(stringResource(R.string.clipboard_no_contacts))
        return
    }
    // The height is capped at 420dp and the column scrolls, so a long list such as fifty contacts
    // scrolls inside the dialog instead of growing it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        if (showPlainFallback) {
            Text(
                text = stringResource(R.string.clipboard_plain_fallback_prepared),
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            text = stringResource(R.string.clipboard_captured_unchanged),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // A row shows as selected when its contactUserId equals selectedId. If two contacts share
        // an id, both rows are marked.
        contacts.forEach { peer ->
            val selected = peer.contactUserId == selectedId
            // The whole row is the click target, which is why the radio button below has a null
            // onClick and does not handle clicks itself.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isSending) { onContactSelect(peer) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = selected,
                    onClick = null,
                    enabled = !isSending
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(text = peer.getEffectiveName())
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // showPreview is passed as the stale flag to both presence helpers. In
                        // preview, the dot is never primary-coloured and the text uses the stale
                        // wording.
                        peer.contactPresenceIndicator(showPreview)
                        Text(
                            text = peer.contactPresenceText(showPreview),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
        // The field is marked as an error only for the TooLong status. The supporting row is given
        // the same result together with commentLimit.
        OutlinedTextField(
            value = commentText,
            onValueChange = onCommentChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .testTag("contact_clipboard_comment_input"),
            enabled = !isSending,
            label = { Text(stringResource(R.string.clipboard_optional_comment)) },
            placeholder = { Text(stringResource(R.string.clipboard_optional_comment)) },
            singleLine = false,
            minLines = 1,
            maxLines = 4,
            isError = commentState.status == CommentLengthState.TooLong,
            supportingText = {
                ContactClipboardCommentRow(commentState, commentLimit)
            }
        )
        // A null or blank error draws nothing, so the caller clears the line by passing null or an
        // empty string.
        if (!commentError.isNullOrBlank()) {
            val cleanError = cleanIssueMessage(commentError)
            Text(
                text = cleanError.ifBlank { commentError },
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The contact's presence as the contacts list words it; [stale] presence reads as last seen. */
@Composable
private fun Contact.contactPresenceText(stale: Boolean): String = presenceLabel(LocalContext.current, this, stale)

/** A small dot beside the presence text, in the primary colour while the contact is online and fresh. */
@Composable
private fun Contact.contactPresenceIndicator(stale: Boolean) {
    // The dot is primary only for Online and not stale. Any other presence, or any stale contact,
    // falls to the outline colour.
    val color = if (presence == Presence.Online && !stale) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Box(Modifier.size(8.dp).background(color, CircleShape))
}
