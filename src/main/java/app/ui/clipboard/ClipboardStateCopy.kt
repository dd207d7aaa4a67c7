package app.ui.clipboard

import com.pritabex.app.data.repository.History
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard.ContactClipboardHistoryView
import com.pritabex.app.data.model.ContactClipboardOfferResponse

/**
 * Builds the next UI state from history. When ids is null, the offer list could not be loaded.
 */
class ClipboardStateCopy(
    val history: History,
    val ids: List<ContactClipboardOfferResponse>?,
    val viewModel: ClipboardViewModel,
    val owner: ClipboardSessionIdentity,
    val selectedIds: Set<String>,
    val expandedIds: Set<String>,
    val pendingIds: List<String>,
    val items: ArrayList<ContactClipboardHistoryView>,
    val selection: LinkedHashSet<String>,
) : (ClipboardUiState) -> ClipboardUiState {
    // Without new offers, the current ones are kept only while the same owner is still active.
    override fun invoke(it: ClipboardUiState) =
        it.copy(
            recentItems = history.events,
            recentApplies = history.applies,
            contactClipboardOffers = ids ?: if (viewModel.activeOwner == owner) {
                // Offers, selected ids and expanded ids all follow the same rule. They are kept
                // for the same owner and cleared for any other owner.
                it.contactClipboardOffers
            } else {
                emptyList()
            },
            pendingContactAckOfferIds = if (ids != null) selectedIds
            else if (viewModel.activeOwner == owner) it.pendingContactAckOfferIds else emptySet(),
            contactApplyUnknownOfferIds = if (ids != null) expandedIds
            else if (viewModel.activeOwner == owner) it.contactApplyUnknownOfferIds else emptySet(),
            contactClipboardListUnavailable = ids == null,
            securityHeldContactOfferIds = pendingIds.toSet(),
            receivedContactClips = items,
            settledContactOfferIds = selection,
        )
}
