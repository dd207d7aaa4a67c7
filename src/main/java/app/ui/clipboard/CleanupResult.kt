/*
 * Resets the selection and updates the UI state for one owner's entry, all inside runForOwner; the
 * update is StateUpdate kind 1, which sets confirmDelete to the event.
 */
package app.ui.clipboard

import androidx.compose.runtime.MutableState
import com.pritabex.app.data.model.ClipboardRecentEvent

class CleanupResult(
    val viewModel: ClipboardViewModel,
    val entry: OwnedClipboardItem,
    val event: ClipboardRecentEvent,
    val selected: MutableState<OwnedClipboardItem?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.runForOwner(entry.owner) {
            // Data-class equality means any selected item with the same owner and event is
            // cleared.
            if (selected.value == entry) selected.value = null
            viewModel.updateStateForOwner(entry.owner, StateUpdate(event, 1))
        }
    }
}
