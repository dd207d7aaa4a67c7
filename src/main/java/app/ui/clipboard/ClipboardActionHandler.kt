/*
 * Turns one untyped callback argument into one of three clipboard operations, picked by the
 * integer given at construction: copying a recently owned item, copying a contact's offer, or
 * syncing a history entry under the current identity. The argument is cast without a check, so the
 * caller must pass the type that matches the action, or the cast throws ClassCastException.
 */
package app.ui.clipboard

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.clipboard.ContactClipboardHistoryView
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import kotlinx.coroutines.launch

/**
 * Routes ClipboardScreen action callbacks to context/ViewModel work.
 */
class ClipboardActionHandler(
    // Selects which callback this instance handles.
    private val action: Int,
    private val context: Context,
    private val viewModel: ClipboardViewModel,
) : Function1<Any, Unit> {

    /**
     * With no action given, the instance handles action 0, the recent-item copy.
     */
    constructor(context: Context, viewModel: ClipboardViewModel) : this(0, context, viewModel)

    override fun invoke(value: Any) {
        when (action) {
            0 -> {
                val recentItem = value as OwnedClipboardItem
                val item = recentItem.item
                // The owner stored with the recent item is used here, not the identity from the
                // token store that the history branch looks up.
                copyToClipboard(
                    context,
                    viewModel,
                    recentItem.owner,
                    item.id,
                    item.contentType,
                    item.text,
                    item.sanitizedHtml,
                    item.payloadBase64,
                    item.encrypted,
                    true,
                    false,
                )
            }
            // Actions 1 and 2 copy an offer; the offer copy takes no recent-list placement, so both
            // make the same call (false: no key repair confirmed).
            1 -> {
                val offer = value as ContactClipboardOfferResponse
                viewModel.copyOfferToClipboard(context, offer, false)
            }
            2 -> {
                val offer2 = value as ContactClipboardOfferResponse
                viewModel.copyOfferToClipboard(context, offer2, false)
            }
            else -> {
                val clip = value as ContactClipboardHistoryView
                val txtOwner = viewModel.tokenStore.currentIdentity()
                // With no current identity, the history sync is skipped without any signal to the
                // caller.
                if (txtOwner != null) {
                    // The sync runs in the view model's scope, so it outlives this call and is
                    // cancelled when the view model is cleared.
                    viewModel.viewModelScope.launch {
                        viewModel.syncHistoryItem(txtOwner, context, clip)
                    }
                }
            }
        }
    }
}
