package app.ui.clipboard

import com.pritabex.app.data.repository.History
import app.clipboard3.ClipboardSessionIdentity

/**
 * Builds the next UI state from history. When ids is null, the offers are still loading.
 */
class ClipboardStateCopy(
    val history: History,
    val ids: List<String>?,
    val viewModel: ClipboardViewModel,
    val owner: ClipboardSessionIdentity,
    val selectedIds: Set<String>,
    val expandedIds: Set<String>,
    val pendingIds: List<String>,
    val items: ArrayList<ClipboardPreview>,
    val selection: LinkedHashSet<ClipboardChoice>,
) : (ClipboardUiState) -> ClipboardUiState {
    // Without new offers, the current ones are kept only while the same owner is still active.
    override fun invoke(it: ClipboardUiState) =
        it.copy(
            events = history.events,
            applies = history.applies,
            contactClipboardOffers = ids ?: if (viewModel.activeOwner == owner) {
                // Offers, selected ids and expanded ids all follow the same rule. They are kept
                // for the same owner and cleared for any other owner.
                it.contactClipboardOffers
            } else {
                emptyList()
            },
            contactSelectedClipboardOfferIds = if (ids != null) selectedIds
            else if (viewModel.activeOwner == owner) it.contactSelectedClipboardOfferIds else emptySet(),
            contactApplyUnknownOfferIds = if (ids != null) expandedIds
            else if (viewModel.activeOwner == owner) it.contactApplyUnknownOfferIds else emptySet(),
            contactClipboardLoading = ids == null,
            contactPendingApplyOfferIds = pendingIds,
            clips = items,
            items = selection,
        )
}
