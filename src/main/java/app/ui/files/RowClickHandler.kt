package app.ui.files

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import app.clipboard3.ClipboardSessionIdentity

// kind 0 handles a cached file row, any other kind an outbox row
private fun rowClickHandler(
    sessionId: ClipboardSessionIdentity,
    viewModel: FilesViewModel,
    owner: State<Any?>,
    selectedId: MutableState<Any?>,
    kind: Int,
): (Any?) -> Unit = { item ->
    when (kind) {
        // The cast throws if the item type does not match kind.
        0 -> setPendingTransfer(sessionId, viewModel, owner, selectedId, 0, (item as CachedFile).id)
        else -> setPendingTransfer(sessionId, viewModel, owner, selectedId, 1, (item as OutboxItem).fileRecordId)
    }
}

/**
 * Selects a row for the detail pane under the identity the list was shown for; a tap on the row
 * already selected ([owner]) clears the selection.
 */
private fun setPendingTransfer(
    sessionId: ClipboardSessionIdentity,
    viewModel: FilesViewModel,
    owner: State<Any?>,
    selectedId: MutableState<Any?>,
    tab: Int,
    id: String,
) {
    if (!viewModel.isOwner(sessionId)) return
    val current = owner.value as? FilesSelection
    selectedId.value = if (current != null && current.tab == tab && current.id == id) {
        null
    } else {
        FilesSelection(tab, id, sessionId, System.currentTimeMillis())
    }
}
