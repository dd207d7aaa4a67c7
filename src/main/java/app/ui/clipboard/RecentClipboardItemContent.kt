/*
 * Shows a send issue as a dismissible card, with its text passed through cleanIssueMessage and a
 * Retry action that calls sendPendingClipboard.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.components.TransferIssueCard

@Composable
internal fun LazyItemScope.RecentClipboardItemContent(
    content: String,
    model: ClipboardViewModel,
) {
    TransferIssueCard(
        message = cleanIssueMessage(content),
        onDismiss = remember(model) { { model.updateState(model.uiState.value.copy(sendIssue = null)) } },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        actionLabel = "Retry",
        onAction = remember(model) { model::sendPendingClipboard },
    )
}
