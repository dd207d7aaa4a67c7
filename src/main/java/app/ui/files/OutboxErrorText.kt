/*
 * Compose pieces for the files screen: an outbox transfer row with its error text, an inbox file
 * row and a divider. OutboxTransferRow builds a name line and a summary line, picks at most one
 * status action from the item's status, and keeps a per-item confirm flag that opens an
 * AlertDialog. The JvmName groups these top-level functions under FileItemComponents for callers
 * from Java.
 */
@file:JvmName("FileItemComponents")

package app.ui.files

import app.ui.contacts.ScreenLambda
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import format.AppForegroundState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.foldpair.app.R
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.repository.ApiErrorParser

/**
 * Picks the text for an outbox error code. The held-resume code uses its own string resource, and
 * every other code goes through ApiErrorParser.localizeMessage. A queued item's error uses the
 * muted onSurfaceVariant color, and every other status uses the error color. The test tag carries
 * fileRecordId so each row's error can be found on its own.
 */
@Composable
private fun OutboxErrorText(
    errorCode: String,
    item: OutboxItem,
) {
    val message = when (errorCode) {
        "manual_batch_resume_held" -> stringResource(R.string.manual_batch_resume_held)
        else -> ApiErrorParser.localizeMessage(LocalContext.current, errorCode)
    }
    Text(
        text = message,
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("outbox_error_${item.fileRecordId}"),
        color = if (item.status == "queued") {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.error
        },
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One outbox transfer: its name, size, target and state, a progress bar while it uploads, the
 * error text of a failed or held one, and its actions: retry a failed one, cancel one in flight,
 * ask the server again for a queued one, details, share the local copy, and remove after a
 * confirm. [actionsEnabled] turns the action buttons on; [isExpanded] adds the delivery count.
 */
@Composable
fun OutboxTransferRow(
    item: OutboxItem,
    actionsEnabled: Boolean,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onRefresh: () -> Unit,
    isExpanded: Boolean,
) {
    // The first non-null value wins: the original file name, then the relative path, then the
    // record id.
    val name = item.originalFileName ?: item.relativePath ?: item.fileRecordId
    // Keyed on fileRecordId, so the flag starts over as false when this slot shows a different
    // item instead of carrying an open dialog across.
    val confirmRemove = remember(item.fileRecordId) { mutableStateOf(false) }
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("outbox_item_${item.fileRecordId}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.bodyLarge)
                val size = AppForegroundState.formatSize(item.sizeBytes, AppForegroundState.sizeUnits(context))
                // Null parts are dropped before joining. With no target device the line reads size
                // · status, for example "2 MB · queued".
                Text(
                    listOfNotNull(size, item.targetDeviceName, item.status).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The count shows only when expanded and at least one device is targeted, as
                // ackCount/deviceCount, for example 2/3.
                if (isExpanded && item.deviceCount > 0) {
                    Text("${item.ackCount}/${item.deviceCount}", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Only these three statuses get an action: retry when failed, cancel when uploading,
            // refresh when queued. Any other status gets no button here. The refresh button has no
            // test tag.
            when (item.status) {
                "failed" -> IconButton(onClick = onRetry, enabled = actionsEnabled, modifier = Modifier.testTag("outbox_retry_${item.fileRecordId}")) {
                    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.action_retry))
                }
                "uploading" -> IconButton(onClick = onCancel, enabled = actionsEnabled, modifier = Modifier.testTag("outbox_cancel_${item.fileRecordId}")) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cancel))
                }
                "queued" -> IconButton(onClick = onRefresh, enabled = actionsEnabled) {
                    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.action_refresh))
                }
            }
            // Unlike the other actions, details ignores actionsEnabled and can always be tapped.
            IconButton(onClick = onOpen, modifier = Modifier.testTag("outbox_details_${item.fileRecordId}")) {
                rememberComposableLambda(261426995, true, OutboxDetailsIcon(name))(currentComposer, 0)
            }
            // Share is offered only when the item has a local copy path.
            if (item.localPath != null) {
                IconButton(onClick = onShare, enabled = actionsEnabled) {
                    Icon(Icons.Default.Share, contentDescription = stringResource(R.string.notif_action_share))
                }
            }
            // This button only raises the confirm flag; nothing is removed until the dialog is
            // answered.
            IconButton(
                onClick = { confirmRemove.value = true },
                enabled = actionsEnabled,
                modifier = Modifier.testTag("outbox_remove_${item.fileRecordId}"),
            ) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.files_delete))
            }
        }
        // progressPercent is clamped to 0..100 and then scaled to 0..1. For example, 42 draws
        // 0.42, and 150 draws a full bar.
        if (item.status == "uploading") {
            LinearProgressIndicator(
                progress = { item.progressPercent.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The error text shows whenever errorMessage is set, whatever the status.
        item.errorMessage?.let { OutboxErrorText(it, item) }
    }
    // The dialog stays open while the flag is true; dismissing it sets the flag back to false.
    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            confirmButton = rememberComposableLambda(1272245939, true, OutboxRemoveConfirmButton(onDelete, item, confirmRemove)) as @Composable () -> Unit,
            dismissButton = rememberComposableLambda(1298391733, true, ScreenLambda(confirmRemove, 7)) as @Composable () -> Unit,
            title = { Text(name) },
        )
    }
}

/**
 * One inbox file: its name (bold while new) and, after it, the open or keep-offline button with
 * the options menu.
 */
@Composable
fun InboxFileItem(
    file: CachedFile,
    onOpenClick: () -> Unit,
    onKeepOfflineClick: () -> Unit,
    onRenameClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // The name goes in the headline slot, and the open or keep-offline button with the menu goes
    // in the trailing slot.
    ListItem(
        headlineContent = rememberComposableLambda(-569824746, true, InboxFileNameText(file)) as @Composable () -> Unit,
        trailingContent = { InboxFileItemContent(file, onOpenClick, onKeepOfflineClick, onRenameClick, onDeleteClick)() },
    )
}

/** The divider under each outbox row (Java cannot call HorizontalDivider). */
@Composable
fun OutboxRowDivider() {
    HorizontalDivider()
}
