package app.ui.clipboard

import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.model.ClipboardRecentEvent

private fun ClipboardViewModel.guardedClipboardAction(
    owner: ClipboardSessionIdentity,
    event: ClipboardRecentEvent,
    action: () -> Unit,
): Boolean {
    // The item stays marked as pending while the action runs; the mark is dropped again if the action throws.
    if (pendingTransfer != null) return false
    // Returns false when a transfer is already pending; otherwise it returns whatever
    // runForOwner returns.
    return runForOwner(owner) {
        pendingTransfer = OwnedClipboardItem(owner, event)
        try {
            action()
        } catch (error: Exception) {
            // The mark is cleared only if it still names this item, so a mark that the action
            // replaced is kept.
            if (pendingTransfer == OwnedClipboardItem(owner, event)) pendingTransfer = null
            throw error
        }
    }
}

class GuardedAction(
    val viewModel: ClipboardViewModel,
    val owner: ClipboardSessionIdentity,
    val event: ClipboardRecentEvent,
    val action: () -> Unit,
) : () -> Boolean {
    override fun invoke() = viewModel.guardedClipboardAction(owner, event, action)
}
