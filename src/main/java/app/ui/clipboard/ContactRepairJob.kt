/*
 * Runs one contact-repair step chosen by the action: a repository refresh, a scoped
 * ActionCoroutine run, or an identity repair on the IO dispatcher. The repair checks ownership
 * before and after its background work, then writes a status message or an error into the view
 * model's UI state.
 */
package app.ui.clipboard

import app.flow.ActionCoroutine
import com.foldpair.app.R
import com.pritabex.app.data.repository.SyncCallback
import com.pritabex.app.data.repository.SyncFailure
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class ContactRepairJob(private val viewModel: ClipboardViewModel, private val expectation: OwnerExpectation, private val action: ContactRepairAction) {
    internal suspend fun invoke() {
        when (action) {
            ContactRepairAction.NOTES -> viewModel.clipboardRepository.refresh(expectation)
            ContactRepairAction.HELP -> coroutineScope(ActionCoroutine(viewModel, expectation, null, 15))
            ContactRepairAction.VIEW -> repairContact()
        }
    }

    private suspend fun repairContact() {
        try {
            // A stale expectation returns at once, but the finally block still clears the
            // repairing flag.
            if (!viewModel.isCurrentOwner(expectation)) {
                return
            }
            val result = withContext(Dispatchers.IO, ClipboardOffersTask(viewModel, null, 2))
            // Checked again because ownership can change while the IO work is suspended, so a
            // stale result is dropped.
            if (!viewModel.isCurrentOwner(expectation)) {
                return
            }
            val message = when (result) {
                is SyncCallback -> "New contact identity created. Old keys were preserved; verify contacts before sending again."
                is SyncFailure -> {
                    // A failure is logged to Sentry as a warning with its code, while the user
                    // sees a localized message.
                    Sentry.captureMessage("android_contact_identity_repair_paused:" + result.code, SentryLevel.WARNING)
                    viewModel.appContext.getString(R.string.contact_clipboard_repair_paused)
                }
            }
            viewModel.updateState(viewModel.uiState.value.copy(statusMessage = message))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (viewModel.isCurrentOwner(expectation)) {
                viewModel.showError("Contact identity repair could not be confirmed. Refresh before retrying. [contact_repair_unconfirmed]")
            }
        } finally {
            // The in-progress flag is cleared on every exit path.
            viewModel.updateState(viewModel.uiState.value.copy(isRepairingContact = false))
        }
    }
}
