package app.ui.clipboard

import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation as RepositoryOutcome
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation.Success as RepositorySuccess
import com.pritabex.app.data.repository.FailureResult as TransferFailure
import com.pritabex.app.data.repository.FileContactSecurityReview as ContactKeyReview
import com.pritabex.app.data.repository.SyncFailure as RepositoryFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body for [ClipboardViewModel] work tied to one session identity.
 * REFRESH = 0;
 * BUILD_SNAPSHOT = 1;
 * REFRESH_ACCOUNT = 2.
 */
internal class ClipboardFetchLambda(
    /** Op mode: REFRESH = 0; BUILD_SNAPSHOT = 1; REFRESH_ACCOUNT = 2 (any other value). */
    private val mode: Int,
    /** View model whose state is read and updated. */
    private val owner: ClipboardViewModel,
    private val contactDeviceId: String,
    private val token: ClipboardSessionIdentity
) {
    /**
     * Only BUILD_SNAPSHOT returns a real value, the repository outcome. Every other mode returns
     * Unit.
     */
    suspend fun invoke(): Any? {
        when (mode) {
            REFRESH -> {
                val ok = withContext(Dispatchers.IO) {
                    owner.clipboardSession.settlementFor(token, contactDeviceId) != null
                }
                // The session may change while the check runs on IO, so a stale result is dropped
                // before offers are refreshed.
                if (!owner.isCurrentOwner(token)) return Unit
                if (ok) owner.refreshOffers(token)
            }

            BUILD_SNAPSHOT -> {
                return owner.contactClipboardSecurity.buildSnapshot(contactDeviceId, token)
            }

            else -> {
                try {
                    val result = withContext(Dispatchers.IO) {
                        // A nested BUILD_SNAPSHOT instance runs the snapshot build on the IO
                        // dispatcher.
                        ClipboardFetchLambda(BUILD_SNAPSHOT, owner, contactDeviceId, token).invoke()
                    } as RepositoryOutcome<*>
                    // The finally block still runs on this early return.
                    if (!owner.isCurrentOwner(token)) return Unit
                    when (result) {
                        is RepositorySuccess<*> -> {
                            // The session is compared again at write time, so a review from an
                            // older session never reaches the state.
                            owner.updateStateForOwner(token) { copy(pendingSecurityReview = result.value as ContactKeyReview) }
                        }

                        is RepositoryFailure -> owner.showTransferFailure(TransferFailure(result.code, result.retryable), token)
                    }
                } finally {
                    // Only clear the loading flag if the session has not changed meanwhile.
                    // This also runs after exceptions and early returns, so loading always ends
                    // for the session that started it.
                    owner.updateStateForOwner(token) { copy(isSubmittingSecurityReview = false) }
                }
            }
        }
        return Unit
    }

    companion object {
        const val REFRESH = 0
        const val BUILD_SNAPSHOT = 1
    }
}
