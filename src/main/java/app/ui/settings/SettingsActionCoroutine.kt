/*
 * Runs one settings action as a suspending block chosen by mode: 0 clears the file cache, 1 resets
 * contact keys, and any other value checks whether the server supports share presence. Each branch
 * is tied to the AuthSessionSnapshot taken at launch. Mode 0 wraps its view-model callbacks in the
 * token store's runIfAuth, while the other modes first compare findCompleteDevice against the
 * snapshot. Repository calls in modes 1 and 2 run on Dispatchers.IO, and the state writes that
 * follow run back on the caller's dispatcher.
 */
package app.ui.settings

import com.foldpair.app.R
import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.model.formatRelayUtcTimestamp
import com.pritabex.app.data.repository.RepositoryException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SettingsActionCoroutine(
    private val mode: Int,
    private val viewModel: SettingsViewModel,
    private val contact: AuthSessionSnapshot,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                val store = viewModel.tokenStore
                try {
                    // This check comes before any work. If it throws, clearCache is skipped and
                    // the generic catch reports a failed clear.
                    store.requireAuth(contact)
                    val repo = viewModel.fileRepository
                    val result = repo.clearCache(contact)
                    store.runIfAuth(contact) { viewModel.onCacheCleared(result) }
                } catch (e: CancellationException) {
                    // Cancellation has to reach the coroutine machinery.
                    throw e
                } catch (e: Exception) {
                    // Any exception other than cancellation ends here, whether it came from the
                    // auth check or from clearCache. The failure callback is gated on the same
                    // snapshot.
                    store.runIfAuth(contact) { viewModel.onCacheClearFailed() }
                }
            }
            1 -> {
                val result =
                    withContext(Dispatchers.IO) {
                        // The returned Result is inspected below instead of being caught.
                        viewModel.fileRepository.resetContactKeys()
                    }
                val account = viewModel.findCompleteDevice()
                val context = viewModel.appContext
                // The failure carries the relay's reason code; its guidance holds no time.
                val failure = result.exceptionOrNull() as? RepositoryException
                // Only report back if the same session is still signed in.
                if (account != null && account.matchesSession(contact)) {
                    // For example, a failure with reasonCode contact_key_reset_requires_holder
                    // gives the not-holder text, while any unlisted code gives the generic
                    // reset-failed text.
                    val message =
                        when {
                            result.isSuccess ->
                                context.getString(R.string.settings_contact_keys_replaced)
                            failure != null ->
                                when (failure.reasonCode) {
                                    "contact_keys_quarantined" -> {
                                        // The dated text is used only when formatRelayUtcTimestamp
                                        // returns a string; otherwise the undated quarantine text
                                        // is shown.
                                        val until = formatRelayUtcTimestamp(null)
                                        if (until != null) {
                                            context.getString(R.string.settings_contact_keys_quarantined_until, until)
                                        } else {
                                            context.getString(R.string.settings_contact_keys_quarantined)
                                        }
                                    }
                                    "contact_key_reset_requires_holder" ->
                                        context.getString(R.string.settings_contact_keys_not_holder)
                                    "orphan_rekey_cooldown" -> {
                                        // The cooldown case uses the same fallback as quarantine:
                                        // dated text only when a timestamp string comes back.
                                        val until = formatRelayUtcTimestamp(null)
                                        if (until != null) {
                                            context.getString(R.string.settings_contact_keys_cooldown_until, until)
                                        } else {
                                            context.getString(R.string.settings_contact_keys_cooldown)
                                        }
                                    }
                                    else -> context.getString(R.string.settings_contact_keys_reset_failed)
                                }
                            // Any other failure is reported like an unrecognised failure code.
                            else -> context.getString(R.string.settings_contact_keys_reset_failed)
                        }
                    val uiState = viewModel.uiState
                    // copy keeps every other field, so this one assignment closes the dialog,
                    // clears the busy flag and posts the message.
                    uiState.value =
                        uiState.value.copy(
                            showResetContactKeysDialog = false,
                            resetContactKeysBusy = false,
                            contactKeysStatusMessage = message,
                        )
                    // This call runs only after the state write and only for the matching session.
                    // If the session changed, neither the write nor the call happens.
                    viewModel.onContactKeyResetFinished()
                }
            }
            else -> {
                val supported =
                    withContext(Dispatchers.IO) {
                        viewModel.fileRepository.isSharePresenceSupported()
                    }
                val account = viewModel.findCompleteDevice()
                // If the device is missing or belongs to another session, sharePresenceError keeps
                // its previous value.
                if (account != null && account.matchesSession(contact)) {
                    val uiState = viewModel.uiState
                    // An unsupported server shows the share-presence error; a supported one clears it.
                    uiState.value = uiState.value.copy(
                        sharePresenceError = if (supported) null else viewModel.appContext.getString(R.string.settings_share_presence_error),
                    )
                }
            }
        }
    }
}
