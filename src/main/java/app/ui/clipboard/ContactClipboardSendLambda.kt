package app.ui.clipboard

import android.content.ClipboardManager
import android.content.Context
import com.foldpair.app.R
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.ContactClipboardOfferApplyLambda
import com.pritabex.app.data.repository.FailureResult
import com.pritabex.app.data.repository.ContactClipboardSendReceipt as SendReceipt
import com.pritabex.app.data.repository.ContactClipboardOfferSender
import com.pritabex.app.data.repository.SyncFailure
import com.pritabex.app.data.repository.SendSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard.ClipboardSnapshot
import app.clipboard.ReferenceHolder
import app.clipboard.SecureStoreProvider

/**
 * Coroutine body shared by two contact clipboard actions, chosen by [variant]:
 * 0 applies a received offer, any other value sends the clipboard to a contact.
 */
class ContactClipboardSendLambda(
    val viewModel: ClipboardViewModel,
    val subject: Any?,
    val target: Any?,
    val flag: Boolean,
    val extra: Any?,
    val detail: Any?,
    val variant: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (variant) {
            0 -> {
                // The repository and the casts are resolved on the caller's dispatcher, before the
                // switch to IO.
                val repository = viewModel.contactClipboardTransfer
                val response = subject as ContactClipboardOfferResponse
                val manager = target as ClipboardManager
                val context = detail as Context
                val payload = SecureStoreProvider(context, 8)
                val key = extra as ReferenceHolder
                // The apply object itself is the coroutine block run on Dispatchers.IO, and its
                // return value becomes the result of invoke for variant 0.
                withContext(
                    Dispatchers.IO,
                    ContactClipboardOfferApplyLambda(response, repository, flag, key, payload, manager)
                )
            }

            else -> {
                // The owner is cast before the try, so the catch and finally below cover only the
                // steps after this line; every later check compares against this identity.
                val owner = subject as ClipboardSessionIdentity
                try {
                    // Uses identity (!==), not equality: the send goes ahead only while the exact
                    // snapshot object passed in is still selected. A return inside the try still
                    // runs the finally, so isContactTransferring is cleared on each early exit.
                    if (!viewModel.isCurrentOwner(owner) ||
                        viewModel.selectedClip !== target as ClipboardSnapshot
                    ) {
                        return Unit
                    }
                    // When flag is set, session trust is repaired on Dispatchers.IO before
                    // anything is sent.
                    if (flag) {
                        // A failed refresh ends the attempt; anything else continues with the send.
                        val refreshed = withContext(Dispatchers.IO) {
                            // A SyncFailure becomes a FailureResult with the same code and
                            // retryable flag, so the check below and showTransferFailure deal with
                            // one failure type.
                            viewModel.contactClipboardSecurity.repairSessionTrust(true)
                                .let { if (it is SyncFailure) FailureResult(it.code, it.retryable) else it }
                        }
                        // Ownership is checked again after each suspension, because the owner may
                        // change while IO work runs; a stale result is dropped with no message.
                        if (!viewModel.isCurrentOwner(owner)) {
                            return Unit
                        }
                        if (refreshed is FailureResult) {
                            viewModel.showTransferFailure(refreshed, null)
                            return Unit
                        }
                    }
                    // Runs whether or not flag was set. After a repair, this is where the selected
                    // snapshot is checked again.
                    if (!viewModel.isCurrentOwner(owner)) {
                        return Unit
                    }
                    val handle = target as ClipboardSnapshot
                    if (viewModel.selectedClip !== handle) {
                        return Unit
                    }
                    val intent = extra as String
                    val validation = detail as String
                    // The sender takes validation before intent, the reverse of how they are read
                    // from extra and detail.
                    val result = withContext(Dispatchers.IO) {
                        ContactClipboardOfferSender(viewModel.contactClipboardTransfer, owner, validation, intent, handle).send()
                    }
                    // Only the current owner may change transfer-visible state.
                    if (!viewModel.isCurrentOwner(owner)) {
                        return Unit
                    }
                    // Only SendSuccess and FailureResult change state here; any other result
                    // leaves only the finally's reset.
                    when (result) {
                        is SendSuccess<*> -> {
                            // streamOpen is read before it is cleared below, so the message
                            // reflects the state at send time.
                            val plainFallback = viewModel.streamOpen
                            val receipt = result.value as SendReceipt
                            viewModel.replaceSelection(null)
                            viewModel.streamOpen = false
                            viewModel.signInOwner = null
                            // Example: with commentDropped true, plainFallback false and sentAsV2
                            // false, the status is the comment-dropped text, a space, then the
                            // default English sentence. With plainFallback true and sentAsV2
                            // false, the default sentence is left out.
                            val messages = buildList {
                                if (receipt.commentDropped) {
                                    add(viewModel.appContext.getString(R.string.contact_clipboard_comment_dropped))
                                }
                                if (plainFallback) {
                                    add(viewModel.appContext.getString(R.string.clipboard_plain_fallback_sent))
                                }
                                if (receipt.sentAsV2) {
                                    add(viewModel.appContext.getString(R.string.contact_clipboard_sent_v2))
                                } else if (!plainFallback) {
                                    add("Clipboard sent to the selected contact")
                                }
                            }
                            // A successful send also closes the contact picker and clears the
                            // typed comment.
                            viewModel.updateState(
                                viewModel.uiState.value.copy(
                                    statusMessage = messages.joinToString(" "),
                                    contactPickerOpen = false,
                                    contactComment = "",
                                )
                            )
                        }

                        is FailureResult -> viewModel.showTransferFailure(result, null)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the generic catch, which would otherwise
                    // swallow it and break coroutine cancellation.
                    throw e
                } catch (e: Exception) {
                    // Any other exception, including a failed cast or an error thrown by the IO
                    // work, turns into the unconfirmed-send status and error. Only the current
                    // owner sees it.
                    if (viewModel.isCurrentOwner(owner)) {
                        viewModel.updateState(
                            viewModel.uiState.value.copy(
                                statusMessage = "Contact sending could not be confirmed. Refresh and retry. [contact_send_unconfirmed]",
                                error = "Contact sending could not be confirmed. Refresh and retry. [contact_send_unconfirmed]",
                            )
                        )
                    }
                } finally {
                    // Runs on every exit from the try, whoever the owner is, so the transferring
                    // flag never stays set.
                    viewModel.updateState(viewModel.uiState.value.copy(isContactTransferring = false))
                }
                // Every path of this branch yields Unit, including the early returns.
                Unit
            }
        }
    }
}
