package app.ui.clipboard

import app.clipboard.ContactClipboardHistoryView
import app.clipboard3.ClipboardSessionIdentity
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the received contact clipboard history for one owner from viewModel.clipboardSession (the
 * one history store; every kind reads it).
 */
class LoadItemsLambda(
    val viewModel: ClipboardViewModel,
    val owner: ClipboardSessionIdentity,
    val kind: Int,
) : suspend (CoroutineScope) -> List<ContactClipboardHistoryView> {
    // Both variants fall back to an empty list when loading fails.
    override suspend fun invoke(scope: CoroutineScope): List<ContactClipboardHistoryView> = when (kind) {
        0 -> runCatching { viewModel.clipboardSession.listForOwner(owner) }.getOrDefault(emptyList())
        else -> runCatching { viewModel.clipboardSession.listForOwner(owner) }.getOrDefault(emptyList())
    }
}
