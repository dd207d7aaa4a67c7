/*
 * Turns a caught error into a user-facing message on FilesViewModel. It runs as a no-argument
 * callback, and an integer mode fixed at construction picks the wording. Mode 0 reports a send
 * error keyed by the security exception code. Mode 1 builds a link-creation message through
 * ErrorReporter. Any other mode maps security codes to contact-security messages.
 */
package app.ui.files

import app.clipboard.ClipboardSecurityException
import app.clipboard3.ErrorReporter
import com.foldpair.app.R

class ErrorMessageAction(
    private val error: Throwable,
    private val viewModel: FilesViewModel,
    private val mode: Int,
) : () -> Unit {

    /**
     * This shorter constructor swaps the argument order and always selects mode 1, the
     * link-creation failure.
     */
    constructor(viewModel: FilesViewModel, error: Throwable) : this(error, viewModel, 1)

    override fun invoke() {
        when (mode) {
            0 -> {
                // The code is null when the error is not a ClipboardSecurityException, and then
                // the rekey message is chosen.
                val code = (error as? ClipboardSecurityException)?.code
                val message = if (code == "manual_e2e_device_approval_required") {
                    viewModel.appContext.getString(R.string.files_contact_security_device_approval_needed)
                } else {
                    viewModel.appContext.getString(R.string.files_own_security_rekey_needed)
                }
                // The tag is "enable_" plus the code, or plus the exception's simple class name
                // when there is no code. For example, it becomes
                // "enable_manual_e2e_device_approval_required", or "enable_IOException" for a
                // plain IOException.
                viewModel.reportSendError(message, "enable_" + (code ?: error.javaClass.simpleName), true)
            }
            1 -> {
                // The "share_link_create" key and the fallback string resource go to ErrorReporter
                // together. Which text results is decided there.
                viewModel.setMessage(
                    ErrorReporter.errorMessageWithFallback(
                        viewModel.appContext,
                        error,
                        "share_link_create",
                        R.string.files_link_create_failed,
                    )
                )
            }
            else -> {
                val context = viewModel.appContext
                // Any other code, and any error that is not a ClipboardSecurityException, gets the generic
                // check-failed message.
                when ((error as? ClipboardSecurityException)?.code) {
                    "manual_e2e_device_approval_required" ->
                        viewModel.setMessage(context.getString(R.string.files_contact_security_device_approval_needed))
                    "manual_e2e_account_key_approval_required", "manual_e2e_local_key_unavailable" -> {
                        // Both key problems share one message, which goes to securitySetupMessage
                        // as well as the message.
                        val message = context.getString(R.string.files_contact_security_setup_needed)
                        viewModel.securitySetupMessage.value = message
                        viewModel.setMessage(message)
                    }
                    else -> viewModel.setMessage(context.getString(R.string.files_contact_security_check_failed))
                }
            }
        }
    }
}
