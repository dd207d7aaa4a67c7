/*
 * Shows share-imported drafts in a Card whose column is capped in height and scrolls. A title and
 * a note come from string resources, followed by one SecureShareDraftRow per draft in list order.
 * Each row's onDiscard callback calls onDraftSelect with that row's draft, and the context is
 * passed through to every row.
 */
package app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.theme.Dimens
import com.foldpair.app.R
import com.pritabex.app.data.repository.SecureShareImportMetadata

@Composable
internal fun SecureShareDraftsCard(
    modifier: Modifier = Modifier,
    drafts: List<SecureShareImportMetadata>,
    context: Context,
    onDraftSelect: (SecureShareImportMetadata) -> Unit,
) {
    Card(
        modifier = modifier,
    ) {
        // heightIn comes before verticalScroll, so the visible area is capped at 240dp and any
        // overflow scrolls inside it. Reversing the order would drop that cap.
        Column(
            modifier = Modifier
                .padding(Dimens.cardPadding)
                .heightIn(max = 240.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.components_from_share),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.components_drafts_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // With an empty list, only the title and the note are shown.
            drafts.forEach { draft ->
                SecureShareDraftRow(
                    metadata = draft,
                    context = context,
                    onDiscard = { onDraftSelect(draft) },
                )
            }
        }
    }
}
