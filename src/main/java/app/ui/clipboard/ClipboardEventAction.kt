/*
 * Wraps one of three actions on a recent clipboard event for one owner as a Function0, chosen by
 * kind. Kind 1 runs the kind-3 confirmation check inside tokenStore.runLocked and deletes the
 * event only when that check returns true. Kind 2 and any other value update the owner's state to
 * show the event being revoked, clearing the sent notice, the rescan flag and the delete
 * confirmation.
 */
package app.ui.clipboard

import androidx.lifecycle.viewModelScope
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.model.ClipboardRecentEvent
import kotlin.Function0
import kotlinx.coroutines.launch

// Kind 3 checks whether the delete of the item is still confirmed for the current owner.
class ClipboardEventAction constructor(
    private val viewModel: ClipboardViewModel,
    private val item: ClipboardRecentEvent,
    private val owner: ClipboardSessionIdentity,
    private val kind: Int,
) : Function0<Any?> {
    /**
     * Builds the kind-3 check; owner comes before item here, the reverse of the primary
     * constructor's order.
     */
    constructor(
        viewModel: ClipboardViewModel,
        owner: ClipboardSessionIdentity,
        item: ClipboardRecentEvent,
    ) : this(viewModel, item, owner, 3)
    override fun invoke(): Any? {
        when (kind) {
            // All three must hold: the owner is still current, the pending transfer belongs to the
            // same owner, and the confirmed-delete item equals this item.
            3 ->
                return viewModel.isCurrentOwner(owner = owner) &&
                    viewModel.pendingTransfer?.owner == owner && viewModel.uiState.value.confirmDelete == item
            2 -> {
                val owner1 = owner
                viewModel.updateStateForOwner(owner1) {
                    copy(
                        revokingEvent = item,
                        sentNotice = null,
                        transferRequiresRescan = false,
                        confirmDelete = null,
                    )
                }
            }
            1 -> {
                val owner1 = owner
                // The check runs under runLocked and its result is cast to Boolean, so a
                // non-Boolean result throws ClassCastException.
                if (viewModel.tokenStore.runLocked(
                        ClipboardEventAction(viewModel, owner1, item)
                    ) as Boolean
                ) {
                    viewModel.deleteRecentEvent(owner, item)
                }
            }
            else -> {
                val owner1 = owner
                viewModel.updateStateForOwner(owner1) {
                    copy(
                        revokingEvent = item,
                        sentNotice = null,
                        transferRequiresRescan = false,
                        confirmDelete = null,
                    )
                }
            }
        }
        // Kinds 1, 2 and others return Unit; only kind 3 returns a Boolean.
        return Unit

    }
}
