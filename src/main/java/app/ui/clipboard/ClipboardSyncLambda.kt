/*
 * Extension functions for the clipboard and browse view models. syncContact runs ensureTrusted on
 * the IO dispatcher and drops the result if the session changed meanwhile. On success it clears
 * held-offer state for that contact's offers and re-notifies offers; on SyncFailure it shows the
 * failure. It always clears isLoading, but only for the starting session. acknowledgeUnreadable
 * reports an event with a reason, and checkPremiumAndFetch optionally probes premium before
 * tracking usage and polling devices.
 */
package app.ui.clipboard

import androidx.lifecycle.viewModelScope
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.ui.files.FilesViewModel
import app.ui.files.FileUiOperation
import app.ui.sharedfolder.BrowseViewModel
import app.ui.sharedfolder.NeedsPro
import com.pritabex.app.data.model.ClipboardLatestResponse
import contacts.Contact as ClipboardContact
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation
import com.pritabex.app.data.repository.FailureResult
import com.pritabex.app.data.repository.SyncFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun ClipboardViewModel.syncContact(
    contact: ClipboardContact,
    sessionIdentity: ClipboardSessionIdentity,
    forceSync: Boolean,
) {
    viewModelScope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                contactClipboardTransfer.ensureTrusted(contact.contactUserId, forceSync)
            }
            // The session changed while syncing; the result no longer applies.
            if (!isCurrentOwner(sessionIdentity)) {
                return@launch
            }
            // A result of any other type matches neither branch and changes no state here.
            when (result) {
                is ContactClipboardSecurityOperation.Success<*> -> {
                    // Offers belong to this contact when senderParticipantId equals contactUserId.
                    // Each one has its submission cleared, with the starting session as the
                    // expected owner.
                    val participantOffers = uiState.value.contactClipboardOffers
                        .filter { offer -> offer.senderParticipantId == contact.contactUserId }
                    participantOffers.forEach { offer ->
                        clearOfferSubmission(
                            expectedOwner = sessionIdentity,
                            offerId = offer.offerId,
                        )
                    }
                    // These ids are removed from securityHeldContactOfferIds in one step below.
                    val participantOfferIdSet = participantOffers.mapTo(LinkedHashSet()) { offer -> offer.offerId }
                    val currentIdentity = tokenStore.getIdentity()
                    // Applied only while the starting session is still the stored identity.
                    // failedPeerFetchContactOfferIds is reset for every offer, not just this contact's.
                    updateState(uiState.value.let { state ->
                        if (sessionIdentity == currentIdentity) {
                            state.copy(
                                securityHeldContactOfferIds = state.securityHeldContactOfferIds - participantOfferIdSet,
                                failedPeerFetchContactOfferIds = emptySet(),
                            )
                        } else {
                            state
                        }
                    })
                    // The full current offer list is passed, not only this contact's offers.
                    notifyNewOffers(
                        session = sessionIdentity,
                        offers = uiState.value.contactClipboardOffers,
                    )
                }
                is SyncFailure -> {
                    // Only the code and the retryable flag are carried into FailureResult. The
                    // failure is shown against the starting session, not the current one.
                    showTransferFailure(
                        failure = FailureResult(
                            code = result.code,
                            retryable = result.retryable,
                        ),
                        owner = sessionIdentity,
                    )
                }
            }
        } finally {
            // Only the session that started the sync clears its flag.
            val currentIdentity = tokenStore.getIdentity()
            // This runs after the early return for a changed session, after either branch, and on
            // cancellation. Comparing with tokenStore's identity leaves a newer session's
            // isLoading untouched.
            updateState(uiState.value.let { state ->
                if (sessionIdentity == currentIdentity) state.copy(isLoading = false) else state
            })
        }
    }
}

/**
 * Fires the acknowledgement without waiting for it, keyed by latest.id. The reason is
 * "invalid_payload" when invalidPayload is true, otherwise "undecryptable_payload".
 */
fun ClipboardViewModel.acknowledgeUnreadable(
    latest: ClipboardLatestResponse,
    invalidPayload: Boolean,
    sessionIdentity: ClipboardSessionIdentity,
) {
    viewModelScope.launch {
        clipboardRepository.acknowledgeSeen(
            eventId = latest.id,
            reason = if (invalidPayload) "invalid_payload" else "undecryptable_payload",
            identity = sessionIdentity,
        )
    }
}

/**
 * fetchIsPremium yields a nullable result. false invokes fetch, if one is given, and continues.
 * true sets NeedsPro and returns. null neither fetches nor gates and continues. When v1Path is
 * false, the probe is skipped entirely.
 */
suspend fun BrowseViewModel.checkPremiumAndFetch(auth: AuthSessionSnapshot, v1Path: Boolean, fetch: (() -> Unit)?) {
    if (v1Path) {
        val isPremiumProbe = driver.fetchIsPremium()
        if (isPremiumProbe == false) {
            fetch?.invoke()
        } else if (isPremiumProbe == true) {
            // Stops at the Pro gate instead of listing.
            listingState.value = NeedsPro
            return
        }
    }
    // Reached on every path except the Pro gate, including when the premium probe returned null.
    driver.trackSharedFolderUsage()
    pollDevices(auth, true)
}
