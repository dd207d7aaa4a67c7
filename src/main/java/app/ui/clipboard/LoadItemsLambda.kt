package app.ui.clipboard

import app.clipboard.EncryptedHistoryStore
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.model.ClipboardRecentEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the history for one owner. Kind 0 reads viewModel.clipboardSession, and any other kind
 * reads viewModel.historyStore.
 */
class LoadItemsLambda(
    val viewModel: ClipboardViewModel,
    val owner: ClipboardSessionIdentity,
    val kind: Int,
) : suspend (CoroutineScope) -> List<ClipboardRecentEvent> {
    // Both variants fall back to an empty list when loading fails.
    override suspend fun invoke(scope: CoroutineScope): List<ClipboardRecentEvent> = when (kind) {
        0 -> runCatching { EncryptedHistoryStore.listForOwner(viewModel.clipboardSession, owner) }.getOrDefault(emptyList())
        else -> runCatching { EncryptedHistoryStore.listForOwner(viewModel.historyStore, owner) }.getOrDefault(emptyList())
    }
}
