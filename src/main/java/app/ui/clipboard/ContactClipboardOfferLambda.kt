/*
 * Turns applying a contact clipboard offer into a suspending function object that takes no
 * arguments.
 */
package app.ui.clipboard

import android.content.ClipboardManager
import android.content.Context
import app.clipboard.ReferenceHolder
import app.clipboard.SecureStoreProvider
import com.pritabex.app.data.repository.ContactClipboardOfferApplyLambda
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the offer apply on Dispatchers.IO so the calling dispatcher is not blocked, and returns its
 * result unchanged.
 */
internal class ContactClipboardOfferLambda(
    private val viewModel: ClipboardViewModel,
    private val response: ContactClipboardOfferResponse,
    private val clipboardManager: ClipboardManager,
    private val flag: Boolean,
    private val offerState: ReferenceHolder,
    private val context: Context,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return withContext(Dispatchers.IO) {
            // A new SecureStoreProvider is built from the held context on every call, and
            // invoke(this) hands the IO coroutine scope to the apply step.
            ContactClipboardOfferApplyLambda(
                response, viewModel.contactClipboardTransfer, flag, offerState, SecureStoreProvider(context, 8), clipboardManager
            ).invoke(this)
        }
    }
}
