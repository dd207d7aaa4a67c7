/*
 * Shows a transfer problem as a full-width card in the error container color. On the left, a
 * column holds a fixed title, the message as selectable text and, when a label is given, a text
 * action. A dismiss button sits at the top end.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

@Composable
fun TransferIssueCard(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    // The test tag lets UI tests find the card. With mergeDescendants false, the message, action
    // and dismiss button stay separate accessibility nodes.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("transfer_issue")
            .semantics(mergeDescendants = false) {},
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        // Top alignment keeps the dismiss button level with the title when the message runs to
        // several lines.
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 gives the column whatever width the dismiss button leaves, so long messages
            // wrap instead of pushing the button off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = stringResource(R.string.transfer_actions_send_status),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The user can select and copy the message text, for example an error detail.
                SelectionContainer {
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A null label hides the action completely, and the default no-op onAction is then
                // never used.
                if (actionLabel != null) {
                    // Zero content padding lines the action's text up with the message above it.
                    TextButton(
                        onClick = onAction,
                        modifier = Modifier.testTag("transfer_issue_action"),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(actionLabel)
                    }
                }
            }
            // A minimum size of 48dp keeps the dismiss touch target at least that large, even
            // though the row's end padding is only 4dp.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                TransferIssueCardSingletons.dismissIcon(currentComposer, 0)
            }
        }
    }
}
