/*
 * Runs one of seven callbacks on an untyped argument; the `mode` given at construction picks which
 * one. Modes 0 to 4 act on the view model (submitting a security review, starting a fetch for an
 * offer's sender, dismissing an offer, refreshing a history record) and return `Unit`. Mode 5 and
 * any other value take a `ClipboardUiState` and return an updated copy. That copy either resets or
 * advances the view model's shared `retryState` failure counter.
 */
package app.ui.clipboard

import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.FileContactSecurityReview
import app.clipboard.ContactClipboardHistoryView
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

class ClipboardEventHandler(
    private val mode: Int,
    private val viewModel: ClipboardViewModel,
) : (Any?) -> Any? {
    /**
     * The argument is cast to the type its mode expects, so passing the wrong type throws
     * `ClassCastException`.
     */
    override fun invoke(arg: Any?): Any? =
        when (mode) {
            0 -> {
                viewModel.submitReview(arg as FileContactSecurityReview, send = true)
                Unit
            }
            1 -> {
                viewModel.submitReview(arg as FileContactSecurityReview, send = false)
                Unit
            }
            2 -> {
                arg as ContactClipboardOfferResponse
                val senderParticipantId = arg.senderParticipantId
                val currentState = viewModel.uiState.value
                // This guard stops a second submission from starting while one is still pending.
                // If there is no identity, nothing runs and the flag stays false.
                if (!currentState.isSubmittingSecurityReview) {
                    viewModel.tokenStore.identity?.let { session ->
                        viewModel.updateState(
                            viewModel.uiState.value.copy(
                                error = null,
                                isSubmittingSecurityReview = true,
                            ),
                        )
                        // The launch runs in `viewModelScope`, so the fetch is cancelled when the
                        // view model is cleared.
                        viewModel.viewModelScope.launch(
                            block = { ClipboardFetchLambda(2, viewModel, senderParticipantId, session).invoke() },
                        )
                    }
                }
                Unit
            }
            3 -> {
                // Dismissals are kept as a set of offer ids, so dismissing the same offer twice
                // leaves the set unchanged.
                val offerId = (arg as ContactClipboardOfferResponse).offerId
                viewModel.updateState(
                    viewModel.uiState.value.copy(
                        dismissedContactClipboardOfferIds =
                            viewModel.uiState.value.dismissedContactClipboardOfferIds + offerId,
                    ),
                )
                Unit
            }
            4 -> {
                val receivedId = (arg as ContactClipboardHistoryView).record.offerId
                // Without a session identity, no refresh is launched.
                viewModel.tokenStore.identity?.let { session ->
                    viewModel.viewModelScope.launch(
                        block = { ClipboardFetchLambda(ClipboardFetchLambda.REFRESH, viewModel, receivedId, session).invoke() },
                    )
                }
                Unit
            }
            5 -> {
                val state = arg as ClipboardUiState
                // On success the failure count goes back to zero and polling resumes.
                viewModel.retryState = RetryState(0, isExhausted = false)
                state.copy(pollPaused = false)
            }
            else -> {
                val state = arg as ClipboardUiState
                val newFailures = viewModel.retryState.count + 1
                // The count rises 0→1, 1→2, then 2→3, so the third consecutive failure sets
                // `exhausted` and pauses polling. Later failures keep counting and polling stays
                // paused until mode 5 resets it.
                val exhausted = newFailures >= 3
                viewModel.retryState = RetryState(newFailures, exhausted)
                state.copy(pollPaused = exhausted)
            }
        }
}
