/*
 * Assembles the six steps for copying a contact's clipboard offer and hands them, in a fixed
 * order, to handleContactClipboardOffer. Every step shares the same view model, session or offer
 * taken from the constructor.
 */
package app.ui.clipboard

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.text.input.internal.a_2

import app.clipboard3.ClipboardSessionIdentity
import app.clipboard.ReferenceHolder

import com.pritabex.app.data.model.ContactClipboardOfferResponse

internal class ContactClipboardCopyAction(
    private val viewModel: ClipboardViewModel,
    private val session: ClipboardSessionIdentity,
    private val offer: ContactClipboardOfferResponse,
    private val clipboardManager: ClipboardManager,
    private val isSignedIn: Boolean,
    private val initSegmentFormats: ReferenceHolder,
    private val context: Context
) {
    suspend fun perform() {
        // The job built with 0 and the one built with 1 take the same view model and session, and
        // are passed as the first and last arguments.
        val startJob = ClipboardJob(0, viewModel, session)
        val copyJob = McrJob(viewModel, offer, clipboardManager, isSignedIn, initSegmentFormats, context, null)
        val offerResultHandler = ClipboardOfferResultHandler(offer, context, viewModel, session)
        val referenceAction = a_2(initSegmentFormats, offer, context, viewModel, session, 3)
        // This takes the same values as offerResultHandler but in a different order, so it selects
        // a different constructor.
        val contextResultHandler = ClipboardOfferResultHandler(context, viewModel, session, offer)
        val finishJob = ClipboardJob(1, viewModel, session)
        // The callee receives the steps by position, so swapping any two arguments changes which
        // step runs where.
        handleContactClipboardOffer(
            startJob,
            copyJob,
            offerResultHandler,
            referenceAction,
            contextResultHandler,
            finishJob
        )
    }
}
