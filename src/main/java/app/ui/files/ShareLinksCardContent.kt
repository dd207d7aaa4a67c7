/*
 * Renders a share-links card body: a title, then one block per shown summary with a link icon, the
 * file name, a size and expiry line, and a right-aligned row of buttons from ShareLinkRowActions
 * kind 0. The revoke and copy callbacks pass through unchanged to each block, and the caller
 * decides which links appear and in what order.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.contacts.formatExpiryText
import com.foldpair.app.R
import com.pritabex.app.data.model.ShareLinkSummary
import format.AppForegroundState

// Shows at most three share links, each with its actions.
class ShareLinksCardContent(val summaries: List<ShareLinkSummary>, val onRevokeLink: (String) -> Unit, val onCopyLink: (String) -> Unit) {

    /** The card body, drawn in the card's column. */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = stringResource(R.string.files_your_links), style = MaterialTheme.typography.titleSmall)
            // Only the first three summaries are drawn, in list order. Five summaries give three
            // blocks, and an empty list leaves just the title.
            summaries.take(3).forEach { summary ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon is decorative, so it has no content description; the file
                            // name next to it carries the meaning.
                            Icon(imageVector = Icons.Default.Link, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Spacer(modifier = Modifier.width(8.dp))
                            // A weight of 1 gives this column the width left after the icon and
                            // the 8dp spacer, so long names wrap inside it.
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                Text(text = summary.originalFileName, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // The byte size is formatted with units looked up from the current
                                // Context, and the expiry with formatExpiryText. Both fill the
                                // placeholders of files_link_meta.
                                Text(text = stringResource(R.string.files_link_meta, AppForegroundState.formatSize(summary.sizeBytes, AppForegroundState.sizeUnits(LocalContext.current)), formatExpiryText(LocalContext.current, summary.expiresAtUtc)), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        // End arrangement pushes the buttons to the right, and wrapped lines get
                        // no extra vertical gap.
                        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalArrangement = Arrangement.spacedBy(0.dp)) {
                            // Argument order matters: onRevokeLink becomes handler and onCopyLink
                            // becomes extra. ShareLinkRowActions uses extra for copy and handler
                            // for revoke, so swapping them would swap what the buttons do.
                            ShareLinkRowActions(summary, onRevokeLink, onCopyLink, 0).invoke(this)
                        }
                    }
            }
        }
    }
}
