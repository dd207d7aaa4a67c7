/*
 * Callback shared by three screens, where the chosen constructor sets kind and decides what
 * target, state and enabled mean. Kind 0 turns a failed contact files setup check into a user
 * message, an optional error report and key-review state on FilesViewModel. Kind 1 hides the
 * keyboard and submits the typed email to SignInViewModel. Kind 2 starts a remote browse load for
 * a signed-in snapshot. invoke casts the fields back per kind, so each cast must match the
 * constructor that stored the value.
 */
package app.ui.files

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.ui.remotefiles.RemoteBrowseViewModel
import app.auth.SignInViewModel
import com.foldpair.app.R
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.repository.ApprovalException
import kotlinx.coroutines.launch

class KeySetupCallback : () -> Unit {
    val kind: Int
    /**
     * In kind 0 this decides whether the error is reported and is passed inverted to
     * reportSendError; in kinds 1 and 2 it is passed on as the loading flag.
     */
    val enabled: Boolean
    /**
     * Holds the Exception for kind 0, the keyboard controller for kind 1 and the session snapshot
     * for kind 2.
     */
    val target: Any?
    val viewModel: ViewModel
    /**
     * Holds the identity for kind 0, the email field state for kind 1 and a two-argument function
     * for kind 2.
     */
    val state: Any

    /**
     * The error is stored in target and the identity in state, the reverse of how the parameter
     * names read.
     */
    constructor(error: Exception, viewModel: FilesViewModel, target: ClipboardSessionIdentity, enabled: Boolean) {
        this.kind = 0
        this.target = error
        this.viewModel = viewModel
        this.state = target
        this.enabled = enabled
    }

    constructor(keyboard: SoftwareKeyboardController?, viewModel: SignInViewModel, enabled: Boolean, state: MutableState<TextFieldValue>) {
        this.kind = 1
        this.target = keyboard
        this.viewModel = viewModel
        this.enabled = enabled
        this.state = state
    }

    constructor(snapshot: AuthSessionSnapshot, viewModel: RemoteBrowseViewModel, enabled: Boolean, function: Function2<*, *, *>) {
        this.kind = 2
        this.target = snapshot
        this.viewModel = viewModel
        this.enabled = enabled
        this.state = function
    }

    override fun invoke() {
        when (this.kind) {
            0 -> {
                val error = this.target as Exception
                val vm = this.viewModel as FilesViewModel
                val identity = this.state as ClipboardSessionIdentity
                val enabled = this.enabled
                // Only an ApprovalException supplies a message; for any other exception the
                // message is null, which selects the generic text and the class-name reason below.
                val message = (error as? ApprovalException)?.message
                try {
                    Log.w("DemoAppFiles", "contact files setup check failed: " + error.javaClass.name)
                } catch (e: RuntimeException) {
                    // Logging is best-effort.
                }
                // The reason stays "refused" unless the message is null. For example, an
                // IOException gives the reason "IOException" and the text
                // files_own_security_check_failed.
                var reason = "refused"
                if (enabled) {
                    // The report tag is "discard_failed" for the key-removal message, "refused"
                    // for any other ApprovalException message, and the exception's simple class
                    // name otherwise.
                    val outcome = if (message == "This phone's old file keys could not be removed. Retry Replace keys on this phone.") {
                        "discard_failed"
                    } else if (message != null) {
                        "refused"
                    } else {
                        error.javaClass.simpleName
                    }
                    try {
                        io.sentry.Sentry.withScope(SentryEventReporter(outcome, 20))
                    } catch (e: Exception) {
                        // Reporting is best-effort.
                    }
                }
                // Exactly two messages ask for a key review; the owner is recorded for them and
                // cleared for every other error before the flag is set.
                val needsReview = message == "Existing file keys differ. Review them on the device that holds them." ||
                    message == "This phone's old file keys could not be removed. Retry Replace keys on this phone."
                vm.keyReviewOwner = if (needsReview) identity else null
                vm.keyReviewNeeded.value = needsReview
                // Exact messages are matched first, then substrings; an ApprovalException message
                // that matches none of them is shown to the user as it is.
                val text = when {
                    message == "Existing file keys differ. Review them on the device that holds them." ->
                        vm.appContext.getString(R.string.files_own_security_keys_differ)
                    message == "This phone's old file keys could not be removed. Retry Replace keys on this phone." ->
                        vm.appContext.getString(R.string.files_own_keys_replace_failed)
                    message != null && message.contains("Existing file keys need review") ->
                        vm.appContext.getString(R.string.files_own_security_rekey_needed)
                    message != null && message.contains("File security could not be checked") ->
                        vm.appContext.getString(R.string.files_own_security_check_failed)
                    message == null ->
                        vm.appContext.getString(R.string.files_own_security_check_failed)
                    else -> message
                }
                if (message == null) {
                    reason = error.javaClass.simpleName
                }
                vm.reportSendError(text, reason, !enabled)
                return
            }

            1 -> {
                val keyboard = this.target as SoftwareKeyboardController?
                val vm = this.viewModel as SignInViewModel
                val isLoading = this.enabled
                val emailState = this.state as MutableState<TextFieldValue>
                // The controller may be null, in which case only the submit runs.
                keyboard?.hide()
                vm.submitEmail(emailState.value.text, isLoading)
                return
            }

            else -> {
                val snapshot = this.target as AuthSessionSnapshot
                val vm = this.viewModel as RemoteBrowseViewModel
                val isLoading = this.enabled
                // Loads only with a signed-in account and a non-blank token. Otherwise the click does
                // nothing.
                if (snapshot.userId != null) {
                    val token = snapshot.accessToken
                    if (token != null && !token.isBlank()) {
                        // A true isLoading raises the refreshing flag and leaves the previous
                        // error in place; a false one clears the error and leaves refreshing
                        // unchanged.
                        if (isLoading) {
                            vm._isRefreshing.value = true
                        } else {
                            vm._error.value = null
                        }
                        // The load replaces any earlier one; its result is published by the view
                        // model for this snapshot.
                        vm.startBrowse(snapshot)
                    }
                }
                return
            }
        }
    }
}
