/*
 * Acknowledges one event locally for one session in three steps: mark the view model state busy
 * through updateStateForOwner, call clipboardRepository.acknowledgeLocal, then write the outcome
 * back into the state and refresh the session. Each updateStateForOwner call returns a Boolean,
 * and a false result stops the sequence before the next step. The two methods differ in which busy
 * flag they set, whether the repository result matters and what they record.
 */
package app.ui.clipboard

import app.clipboard3.ClipboardSessionIdentity

class UpdateFileJob(
    private val viewModel: ClipboardViewModel,
    private val session: ClipboardSessionIdentity,
    private val eventId: Long,
    private val deviceId: String,
    private val transferId: String,
    private val allowTofu: Boolean
) {
    /**
     * The acknowledged event id is stored only when acknowledgeLocal returns true, and is null
     * otherwise. The transfer id and allowTofu are written either way. Refreshing needs both the
     * state update and the repository call to return true.
     */
    suspend fun acknowledgeAndUpdateTrust() {
        if (!viewModel.updateStateForOwner(
                session = session,
                reducer = { copy(isAcknowledging = true) }
            )
        ) {
            // Returning here skips the repository call entirely.
            return
        }
        val recovered = viewModel.clipboardRepository.acknowledgeLocal(
            eventId = eventId,
            deviceId = deviceId,
            transferId = transferId,
            session = session
        )
        val trustSaved = viewModel.updateStateForOwner(
            session = session,
            reducer = {
                copy(
                    acknowledgedEventId = eventId.takeIf { recovered },
                    acknowledgedTransferId = transferId,
                    allowTofu = allowTofu
                )
            }
        )
        if (trustSaved && recovered) {
            viewModel.refreshSession()
        }
    }

    /**
     * The acknowledgeLocal result is ignored here, so the refresh depends only on whether the
     * trust record was saved into state.
     */
    suspend fun acknowledgeAndRefresh() {
        if (!viewModel.updateStateForOwner(
                session = session,
                reducer = { copy(isUpdatingTrust = true) }
            )
        ) {
            return
        }
        viewModel.clipboardRepository.acknowledgeLocal(
            eventId = eventId,
            deviceId = deviceId,
            transferId = transferId,
            session = session
        )
        // Adds the pair of deviceId to transferId to the existing contactTrustRecords instead of
        // replacing them.
        val savedTrust = viewModel.updateStateForOwner(
            session = session,
            reducer = {
                copy(
                    contactTrustRecords = contactTrustRecords + (deviceId to transferId),
                    allowTofu = allowTofu
                )
            }
        )
        if (savedTrust) {
            viewModel.refreshSession()
        }
    }
}
