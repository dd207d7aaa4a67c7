/*
 * Renders the body of a files screen as a row holding a list pane chosen by the selected tab index
 * and, in two-pane layouts, a scrollable detail pane for the current selection. All state comes
 * from the caller. The function itself assigns only status, menuExpanded and showClearDialog, and
 * routes every other action to the view model or the selection controller. Results of calls such
 * as opening, selecting, retrying or cancelling are stored in status, which the detail pane offers
 * to clear.
 */
package app.ui.files

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.selection.SelectionController
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem

/**
 * selectedFile and selectedOutboxItem are plain values rather than State, so the detail pane
 * changes only when the caller recomposes with new ones. isTwoPane decides both whether list rows
 * get a select callback and whether the detail pane exists at all.
 */
@Composable
fun BoxScope.FilesPullToRefreshContent(
    isTwoPane: Boolean,
    onShare: (CachedFile) -> Unit,
    onRename: (CachedFile) -> Unit,
    onMove: (CachedFile) -> Unit,
    onDelete: (CachedFile) -> Unit,
    viewModel: FilesViewModel,
    selectionController: SelectionController,
    selectionEnabled: State<Boolean>,
    header: @Composable () -> Unit,
    context: Context,
    selectedTab: MutableIntState,
    cachedFiles: State<List<CachedFile>>,
    status: MutableState<FilesStatus?>,
    outboxItems: State<List<OutboxItem>>,
    outboxBusy: State<Boolean>,
    outboxSummary: State<String>,
    showClearDialog: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    showCompleted: State<Boolean>,
    selectedFile: CachedFile?,
    selectedOutboxItem: OutboxItem?
) {
    // Both panes take weight 1f, so in two-pane mode they split the remaining width equally around
    // the divider. In single-pane mode the list fills the whole row.
    Row(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            // Tab 0 shows cached files and tab 1 the outbox; any other index leaves this box
            // empty.
            when (selectedTab.intValue) {
                0 -> {
                    // The select callback is null outside two-pane mode, where no detail pane
                    // exists to show a selection. Tapping a file still opens it through the view
                    // model either way.
                    CachedFilesList(
                        cachedFiles.value,
                        onShare,
                        onRename,
                        onMove,
                        onDelete,
                        { file -> status.value = viewModel.openFile(file) },
                        if (isTwoPane) {
                            { file: CachedFile ->
                                status.value = selectionController.select(file, viewModel, selectionEnabled.value)
                            }
                        } else null,
                        header
                    )
                }
                1 -> {
                    // Opening an outbox item goes through the selection controller, which is
                    // handed isTwoPane and the status state itself instead of returning a value
                    // here. Retry and cancel store their results in status, while retryAll and
                    // clearCompleted are passed as plain references that never touch status.
                    OutboxList(
                        outboxItems.value,
                        { item ->
                            selectionController.open(item, viewModel, isTwoPane, context, selectionEnabled.value, status)
                        },
                        { item -> status.value = selectionController.select(item, viewModel, selectionEnabled.value) },
                        { item -> viewModel.shareOutboxItem(context, item) },
                        { item -> status.value = viewModel.retry(item) },
                        { item -> status.value = viewModel.cancel(item) },
                        outboxBusy.value,
                        outboxSummary.value,
                        viewModel::retryAll,
                        viewModel::clearCompleted,
                        {
                            // The clear action collapses the overflow menu and only raises the
                            // confirmation dialog flag, so nothing is cleared directly from here.
                            menuExpanded.value = false
                            showClearDialog.value = true
                        },
                        showCompleted.value,
                        header
                    )
                }
            }
        }

        // Detail pane is only shown in the two-pane layout
        if (isTwoPane) {
            VerticalDivider()

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .testTag("files_detail_pane"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Details appear only when the active tab matches a non-null selection of its
                // kind. For example, a selected file while tab 1 is active falls through to the
                // placeholder prompt.
                if (selectedTab.intValue == 0 && selectedFile != null) {
                    // The title falls back from the original file name to the relative path, then
                    // to a generic string resource.
                    Text(
                        text = selectedFile.originalFileName ?: selectedFile.relativePath ?: stringResource(R.string.files_file),
                        style = MaterialTheme.typography.titleLarge
                    )
                    // maxLines of Int.MAX_VALUE lets the row wrap without a line limit here. Each
                    // action forwards this same selected file to the caller's handler.
                    FileRow(
                        file = selectedFile,
                        onRename = { onRename(selectedFile) },
                        onShare = { onShare(selectedFile) },
                        onMove = { onMove(selectedFile) },
                        onDelete = { onDelete(selectedFile) },
                        maxLines = Int.MAX_VALUE
                    )
                } else if (selectedTab.intValue == 1 && selectedOutboxItem != null) {
                    Text(
                        text = selectedOutboxItem.originalFileName ?: selectedOutboxItem.relativePath ?: stringResource(R.string.files_transfer_details),
                        style = MaterialTheme.typography.titleLarge
                    )
                    TransferDetailContent(selectedOutboxItem)
                    // Disabled when the item has no source URI. The view model opens its own
                    // selected source, since no item is passed to it.
                    TextButton(
                        onClick = {
                            status.value = viewModel.openSelectedSource(context)
                        },
                        enabled = selectedOutboxItem.sourceUri != null
                    ) {
                        Text(stringResource(R.string.action_open_app))
                    }
                } else {
                    Text(stringResource(R.string.files_select_file))
                }

                // The dismiss button is shown whenever a status is set. Resetting status to null
                // hides it again, and it exists only in two-pane mode.
                if (status.value != null) {
                    TextButton(onClick = { status.value = null }) {
                        Text(stringResource(R.string.action_dismiss))
                    }
                }
            }
        }
    }
}
