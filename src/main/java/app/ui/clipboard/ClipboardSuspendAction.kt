/*
 * Bundles several screens' coroutine bodies into one suspend function object: switchingId picks
 * the branch, and the scope and three argument slots carry its inputs untyped, cast back inside
 * invoke. The branches cover an offer settlement lookup, a Long callback, key unwrapping,
 * token-store work, opening a billing link and tab navigation. Each caller must fill the slots in
 * the layout its branch reads.
 */
package app.ui.clipboard

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import app.auth.JoinViewActions
import app.auth.SignInViewModel
import app.clipboard2.MobileNotificationRoute
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.PendingDeviceLink
import app.clipboard3.SessionMismatchException
import app.clipboard.EncryptedHistoryStore
import androidx.navigation.NavHostController
import app.startup.navigateToTab
import app.ui.files.ContactOfferHelpers
import app.ui.files.FilesActionTask
import app.ui.settings.SettingsUiState
import app.ui.settings.SettingsViewModel
import com.foldpair.app.R
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import kotlinx.coroutines.CoroutineScope
import java.util.Base64

// Suspend actions of several screens; switchingId selects which one runs.
internal class ClipboardSuspendAction(
    private val switchingId: Int,
    private val scope: Any?,
    private val argA: Any?,
    private val argB: Any?,
    private val argC: Any?,
) : suspend (CoroutineScope) -> Any? {

    /**
     * Shortcut for branch 0: the view model, owner and offer fill the three slots, and scope stays
     * null.
     */
    constructor(
        viewModel: ClipboardViewModel,
        owner: ClipboardSessionIdentity,
        offer: ContactClipboardOfferResponse,
    ) : this(0, null, viewModel, owner, offer)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(coroutineScope: CoroutineScope): Any? {
        // A slot of the wrong type for the branch fails with ClassCastException at the cast, not
        // at construction.
        when (switchingId) {
        0 -> {
                val p = argA as ClipboardViewModel
                val s = argB as ClipboardSessionIdentity
                val off = argC as ContactClipboardOfferResponse
                // runCatching turns any exception from settlementFor into a null result.
                return runCatching { p.clipboardSession.settlementFor(s, off.offerId) }.getOrNull()
            }
        1 -> {
                val value = scope as Long?
                val materialized = (argB as MutableIntState)
                // A null Long does nothing; otherwise the int state ends at 0, the MutableState is
                // cleared and the callback receives the value.
                value?.let {
                    materialized.intValue = if (it == null) materialized.intValue else 0
                    (argC as MutableState<Any?>).value = null
                    (argA as (Long) -> Unit).invoke(it)
                }
                return Unit
            }
        2 -> {
                val p = argA as PendingDeviceLink
                // A null or blank response key or wrap secret yields null before any decryption is
                // tried, and a null argB is passed as an empty string.
                val responsePublicKey = scope as String?
                return if (responsePublicKey.isNullOrBlank() || p.wrapSecret.isNullOrBlank()) {
                    null
                } else {
                    try {
                        Base64.getEncoder().encodeToString(
                            ContactOfferHelpers.decryptFolderKey(
                                responsePublicKey,
                                (argB as String?) ?: "",
                                p.wrapSecret,
                                argC as String,
                            ),
                        )
                    } catch (e: Exception) {
                        // Unwrap failures are logged and mapped to null, the same result as
                        // missing input.
                        Log.e("DemoApp/E2E", "[join] Approved account link key unwrap failed: ${e.message}")
                        null
                    }
                }
            }
        3 -> {
                val opened = argC as State<Boolean>
                if (opened.value) {
                    val viewModel = scope as SignInViewModel
                    // The flag is set and the callback runs only when the locked call returns
                    // true.
                    if (viewModel.tokenStore.runLocked(JoinViewActions(viewModel, 0)) as Boolean) {
                        (argA as MutableState<Boolean>).value = true
                        (argB as () -> Unit).invoke()
                    }
                }
                return Unit
            }
        4 -> {
                if ((argA as State<Boolean>).value) {
                    val vm = scope as SettingsViewModel
                    // The inner task is wrapped in a second one bound to the selected device; with
                    // no device selected, nothing runs.
                    val action = FilesActionTask(12, argB as Context, argC as () -> Unit)
                    val device = vm.selectedDevice
                    if (device != null) {
                        try {
                            // Only a session mismatch is swallowed; any other exception propagates
                            // to the caller.
                            vm.tokenStore.runIfAuth(device, FilesActionTask(13, device, action))
                        } catch (ignored: SessionMismatchException) {
                            // The action is skipped when the device session no longer matches.
                        }
                    }
                }
                return Unit
            }
        5 -> {
                (scope as State<SettingsUiState>).value.billingUrl?.let { billingUrl ->
                    val uriHandler = argA as UriHandler
                    val settingsViewModel = argB as SettingsViewModel
                    val uiState = settingsViewModel.uiState
                    try {
                        // The flag is cleared only after openUri returns; if it throws, the error
                        // text is set instead, and loading ends either way.
                        uriHandler.openUri(billingUrl)
                        (argC as MutableState<Boolean>).value = false
                        uiState.value = uiState.value.copy(billingLoading = false)
                    } catch (e: Exception) {
                        uiState.value = uiState.value.copy(
                            billingError = settingsViewModel.appContext.getString(R.string.sf_upgrade_failed),
                            billingLoading = false,
                        )
                    }
                }
                return Unit
            }
        else -> {
                // Any id other than 0 to 5 lands here.
                val route = scope as MobileNotificationRoute?
                val destination = route?.destination ?: (argA as String?) ?: return Unit
                navigateToTab(argB as NavHostController, destination)
                (argC as () -> Unit).invoke()
                return Unit
            }
        }
    }
}
