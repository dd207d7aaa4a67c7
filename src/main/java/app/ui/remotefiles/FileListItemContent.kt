/*
 * Renders one row of a lazy list of browse entries in two variants that follow the same pattern:
 * look up the entry by index, draw it, then add a divider. Selection, transfer range and callbacks
 * all come from the caller. The only state kept here is the file row's menu flag in the first
 * variant and the cached actions in the second.
 */
package app.ui.remotefiles

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.repository.ByteRange
import app.ui.sharedfolder.BrowseController
import app.ui.sharedfolder.BrowseEntryRow
import app.ui.sharedfolder.EntryAction
import app.ui.sharedfolder.EntryOptionsAction

// Row of the remote file list: directories open on click, files get a menu in the trailing slot.
@Composable
internal fun LazyItemScope.FileListItemContent(
    entries: List<BrowseEntry>,
    index: Int,
    onDirectoryClick: (BrowseEntry) -> Unit,
    selectedPath: String?,
    onEntryLongPress: (BrowseEntry) -> Unit,
    onFileClick: (BrowseEntry) -> Unit,
    transferState: ByteRange?,
    menuState: () -> Unit,
    onShare: (BrowseEntry) -> Unit,
) {
    // index must be a valid position in entries, or the lookup throws.
    val entry = entries[index]
    // Directories get an empty long-click handler, so a long press on them does nothing, and their
    // icons do not depend on the entry.
    if (entry.isDirectory) {
        ListItem(
            headlineContent = { EntrySlot(entry, 0) },
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = {},
                    onClick = { onDirectoryClick(entry) },
                ),
            leadingContent = {
                Icon(Icons.Default.Folder, contentDescription = null)
            },
            trailingContent = {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            },
        )
    } else {
        val isSelected = selectedPath == entry.path
        // The menu flag is remembered per row and starts closed. It is lost when the row leaves
        // composition, so a row that scrolls back in has its menu closed.
        val menuExpanded = remember { mutableStateOf(false) }
        // Every file row gets the unfiltered transferState together with isSelected. The click and
        // long-press handlers are also passed to ItemMenuContent, in its rename and delete slots.
        ListItem(
            headlineContent = { FileHeadline(entry) },
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = { onEntryLongPress(entry) },
                    onClick = { onFileClick(entry) },
                ),
            supportingContent = { TransferSupportingText(transferState, isSelected, entry) },
            leadingContent = { EntrySlot(entry, 1) },
            trailingContent = {
                ItemMenuContent(isSelected, menuState, menuExpanded, onFileClick, entry, onEntryLongPress, onShare)
            },
        )
    }
    // Sits after the if/else, so directories and files both end with a divider.
    HorizontalDivider()
}

// Row of the browse list; progress is only shown for the selected entry.
@Composable
internal fun LazyItemScope.BrowseListItemContent(
    entries: List<BrowseEntry>,
    index: Int,
    controller: BrowseController,
    context: Context,
    onAction: (BrowseEntry) -> Unit,
    onResult: (BrowseEntry) -> Unit,
    selectedPath: State<String?>,
    transferProgress: State<ByteRange?>,
    dialogState: MutableState<*>,
) {
    val entry = entries[index]
    val isSelected = selectedPath.value == entry.path
    // Reading both State values here makes this row recompose when they change. For example, if
    // selectedPath is "docs/a.txt" and this entry is "docs/b.txt", progress becomes null whatever
    // range transferProgress holds.
    var progress = transferProgress.value
    if (selectedPath.value != entry.path) {
        progress = null
    }
    // Each action is cached across recompositions and rebuilt only when one of its listed keys
    // changes; the order of the keys makes no difference.
    val primaryAction = remember(entry, controller, context, onAction, onResult) {
        EntryAction(entry, controller, onResult, context, onAction, dialogState)
    }
    val secondaryAction = remember(controller, entry, context, onAction, onResult) {
        EntryAction(controller, entry, onResult, context, onAction, dialogState)
    }
    val optionsAction = remember(controller, entry, onAction, context, onResult) {
        EntryOptionsAction(controller, entry, onResult, onAction, context)
    }
    BrowseEntryRow(entry, isSelected, progress, primaryAction, secondaryAction, optionsAction)
    HorizontalDivider()
}
