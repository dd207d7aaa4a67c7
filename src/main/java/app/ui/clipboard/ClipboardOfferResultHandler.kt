/*
 * Applies the outcome of applying a contact clipboard offer to the view model's UI state. Variant
 * 0 receives a RepositoryHandle: a success either marks the acknowledgement as pending or removes
 * the offer and refreshes the session, and a failure either marks the outcome as unknown or is
 * passed to showTransferFailure. Variant 1 ignores its input and marks the offer as unknown with
 * an error. Every state write is a compare-and-set loop that changes fields only when the
 * handler's owner equals the identity read from the token store just before the loop. For any
 * other owner it writes back the state unchanged.
 */
package app.ui.clipboard

import android.content.Context
import app.clipboard3.ClipboardSessionIdentity
import com.foldpair.app.R
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.ContactClipboardApplyReceipt
import com.pritabex.app.data.repository.FailureResult
import com.pritabex.app.data.repository.RepositoryHandle
import com.pritabex.app.data.repository.SendSuccess
import kotlin.Function1
import kotlin.NoWhenBranchMatchedException
import kotlin.collections.minus
import kotlin.collections.plus

// Variant 0 handles the result of applying a contact clipboard offer, variant 1 an exception raised while applying it.
class ClipboardOfferResultHandler constructor(
    private val variant: Int,
    private val context: Context,
    private val viewModel: ClipboardViewModel,
    private val owner: ClipboardSessionIdentity,
    private val offer: ContactClipboardOfferResponse,
) : Function1<Any?, Unit> {
    /**
     * Offer-last argument order selects variant 1, the exception path.
     */
    constructor(
        context: Context,
        viewModel: ClipboardViewModel,
        owner: ClipboardSessionIdentity,
        offer: ContactClipboardOfferResponse,
    ) : this(1, context, viewModel, owner, offer)
    /**
     * Offer-first argument order selects variant 0, the result path.
     */
    constructor(
        offer: ContactClipboardOfferResponse,
        context: Context,
        viewModel: ClipboardViewModel,
        owner: ClipboardSessionIdentity,
    ) : this(0, context, viewModel, owner, offer)
    override fun invoke(input: Any?) {
        when (variant) {
            0 -> {
                // A non-RepositoryHandle input throws ClassCastException, and a handle that is
                // neither SendSuccess nor FailureResult throws NoWhenBranchMatchedException.
                when (val result = input as RepositoryHandle) {
                    is SendSuccess<*> -> {
                        val receipt = result.value as ContactClipboardApplyReceipt
                        // True only when the offer asked for format 2 and format 1 was applied:
                        // offer 2 with applied 1 gives true, and offer 1 with applied 1 gives
                        // false.
                        val fallback =
                            offer.format == 2 && receipt.appliedFormat == 1
                        val ackPending = receipt.acknowledgementPending
                        val retry = receipt.acknowledgementRetryAvailable
                        val copied = receipt.localCopyJustApplied
                        // Read once, outside the loop, so every retry compares the owner against
                        // the same identity.
                        val currentOwner = viewModel.tokenStore.currentIdentity()
                        val state = viewModel.mutableUiState
                        // While the acknowledgement is pending, the offer stays in
                        // contactClipboardOffers and only the messages, flags and id sets change.
                        if (ackPending) {
                            while(true) {
                                val state0 = state.value
                                val next =
                                    if (owner == currentOwner) {
                                        // With retry available, the offer id moves from the
                                        // unknown set into the pending-ack set; without it, the
                                        // move is the reverse, so the id ends up in exactly one of
                                        // them. copyAppliedFormat becomes "plain" only when copied
                                        // and fallback both hold, and is null otherwise.
                                        state0.copy(
                                            statusMessage =
                                                when {
                                                    // The cases are checked in order: for example,
                                                    // retry=true, copied=false and fallback=true yields
                                                    // contact_clipboard_ack_pending, because the copied
                                                    // test comes before the fallback test.
                                                    retry.not() && fallback -> context.getString(R.string.clipboard_plain_fallback_copied) +
                                                        " " +
                                                        context.getString(R.string.contact_clipboard_copy_not_saved)
                                                    retry.not() -> context.getString(R.string.contact_clipboard_copy_not_saved)
                                                    copied.not() -> context.getString(R.string.contact_clipboard_ack_pending)
                                                    fallback -> context.getString(R.string.contact_clipboard_plain_fallback_ack_pending)
                                                    else -> context.getString(R.string.contact_clipboard_ack_pending_after_copy)
                                                },
                                            pendingContactAckOfferIds =
                                                if (retry)
                                                    state0.pendingContactAckOfferIds + offer.offerId
                                                else
                                                    state0.pendingContactAckOfferIds - offer.offerId,
                                            contactApplyUnknownOfferIds =
                                                if (retry)
                                                    state0.contactApplyUnknownOfferIds - offer.offerId
                                                else
                                                    state0.contactApplyUnknownOfferIds + offer.offerId,
                                            copySuccess = copied,
                                            copyAppliedFormat = if (copied && fallback)
                                                "plain"
                                            else
                                                null,
                                        )
                                    } else {
                                        // Returning the same state lets compareAndSet succeed at
                                        // once, so the loop ends without a change.
                                        state0
                                    }
                                // compareAndSet fails if another writer replaced the value since
                                // it was read; the loop then rereads and recomputes, so concurrent
                                // updates are not lost.
                                if(state.compareAndSet(state0, next)){
                                    break
                                }
                            }
                        } else {
                            // Acknowledged: the offer leaves the offer list and both id sets.
                            while(true) {
                                val state0 = state.value
                                val next =
                                    if (owner == currentOwner) {
                                        state0.copy(
                                            contactClipboardOffers = state0.contactClipboardOffers.filterNot { it.offerId == offer.offerId },
                                            pendingContactAckOfferIds = state0.pendingContactAckOfferIds - offer.offerId,
                                            contactApplyUnknownOfferIds = state0.contactApplyUnknownOfferIds - offer.offerId,
                                            copySuccess = copied,
                                            copyAppliedFormat = if (copied && fallback)
                                                "plain"
                                            else
                                                null,
                                        )
                                    } else {
                                        state0
                                    }
                                if(state.compareAndSet(state0, next)){
                                    break
                                }
                            }
                            // Runs after the state write whether or not the owner matched.
                            viewModel.refreshSession()
                        }
                    }
                    is FailureResult -> {
                        // Only this code counts as an undetermined outcome; that offer stays
                        // listed and joins the unknown set, while every other code goes to
                        // showTransferFailure.
                        if (result.code == "apply_outcome_unknown") {
                            val currentOwner = viewModel.tokenStore.currentIdentity()
                            val state = viewModel.mutableUiState
                            while(true) {
                                val state0 = state.value
                                val next =
                                    if (owner == currentOwner) {
                                        state0.copy(
                                            statusMessage = context.getString(R.string.contact_clipboard_apply_unknown),
                                            contactApplyUnknownOfferIds = state0.contactApplyUnknownOfferIds + offer.offerId,
                                        )
                                    } else {
                                        state0
                                    }
                                if(state.compareAndSet(state0, next)){
                                    break
                                }
                            }
                        } else {
                            viewModel.showTransferFailure(
                                failure = result,
                                owner = owner
                            )
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> {
                // The same text is used as both the status message and the error, and the input is
                // never read on this path.
                val unknown =
                    context.getString(R.string.contact_clipboard_apply_unknown)
                val currentOwner = viewModel.tokenStore.currentIdentity()
                val state = viewModel.mutableUiState
                while(true) {
                    val state0 = state.value
                    val next =
                        if (owner == currentOwner) {
                            state0.copy(
                                statusMessage = unknown,
                                error = unknown,
                                contactApplyUnknownOfferIds = state0.contactApplyUnknownOfferIds + offer.offerId,
                            )
                        } else {
                            state0
                        }
                    if(state.compareAndSet(state0, next)){
                        break
                    }
                }
            }
        }
    }
}
