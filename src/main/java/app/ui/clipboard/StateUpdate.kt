/*
 * Builds a UI-state transformer for one event: kind 0 clears confirmDelete only while it holds
 * this event, and any other kind sets it to the event.
 */
package app.ui.clipboard

import com.pritabex.app.data.model.ClipboardRecentEvent

class StateUpdate(
    val event: ClipboardRecentEvent,
    val kind: Int,
) : (ClipboardUiState) -> ClipboardUiState {
    override fun invoke(current: ClipboardUiState): ClipboardUiState = when (kind) {
        0 -> if (current.confirmDelete == event) current.copy(confirmDelete = null) else current
        else -> current.copy(confirmDelete = event)
    }
}
