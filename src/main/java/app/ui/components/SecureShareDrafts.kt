/*
 * Shows pending secure-share import drafts in a card, with one row per draft holding a title, a
 * kind label and two buttons. SecureShareDraftsCard reads the Android context once and passes it
 * to each SecureShareDraftRow. The first button calls openSecureShareDraft, which starts the share
 * receiver activity by class name with a review action and the draft's import id. The second
 * button forwards the row's metadata to the card's onDiscard.
 */
package app.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import com.pritabex.app.data.repository.SecureShareImportKind
import com.pritabex.app.data.repository.SecureShareImportMetadata

@Composable
internal fun SecureShareDraftsCard(
    drafts: ArrayList<SecureShareImportMetadata>,
    onDiscard: (SecureShareImportMetadata) -> Unit,
    modifier: Modifier
) {
    // An empty list renders nothing, not even an empty card.
    if (drafts.isEmpty()) return

    val context = LocalContext.current
    Card(modifier.fillMaxWidth()) {
        Column {
            // Each row's discard lambda captures its own metadata, so the callback reports the row
            // that was tapped.
            drafts.forEach { metadata ->
                SecureShareDraftRow(metadata, context) { onDiscard(metadata) }
            }
        }
    }
}

@Composable
internal fun SecureShareDraftRow(
    metadata: SecureShareImportMetadata,
    context: Context,
    onDiscard: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = metadata.fileName ?: when (metadata.kind) {
                    SecureShareImportKind.Text -> stringResource(R.string.components_shared_text)
                    SecureShareImportKind.Image -> stringResource(R.string.components_shared_image)
                    SecureShareImportKind.File -> stringResource(R.string.components_shared_file)
                },
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = when (metadata.kind) {
                    SecureShareImportKind.Text -> stringResource(R.string.components_text_draft)
                    SecureShareImportKind.Image -> stringResource(R.string.components_image_draft)
                    SecureShareImportKind.File -> stringResource(R.string.components_file_draft)
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        TextButton(
            onClick = {
                openSecureShareDraft(context, metadata)
            }
        ) {
        }
        TextButton(onClick = onDiscard) {
        }
    }
}

/** Opens the draft in the share receiver's review of secure imports. */
internal fun openSecureShareDraft(context: Context, metadata: SecureShareImportMetadata) {
    // The share receiver (com.pritabex.app.service.ShareReceiverActivity) reviews the imports.
    val intent = Intent().setClassName(context, "com.pritabex.app.service.ShareReceiverActivity")
    intent.action = "com.pritabex.app.action.REVIEW_SECURE_IMPORTS"
    // Only this draft's id is sent, as a one-element list under the import-ids extra.
    intent.putStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS", arrayListOf(metadata.importId))
    // Failures from startActivity, such as no matching activity, are not caught here and reach the
    // click handler.
    context.startActivity(intent)
}
