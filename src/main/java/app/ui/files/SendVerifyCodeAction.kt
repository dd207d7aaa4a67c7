/*
 * Completion step for a successful email verification: it stores the new session and tokens, then
 * resets the sign-in state. The session is saved first. Next pendingResult is set and the
 * in-progress session fields are cleared. Last, the UI state drops its loading flag and error, and
 * analytics records the identified account and the email_verified funnel step.
 */
package app.ui.files

import app.auth.SignInViewModel
import app.clipboard3.Analytics
import app.clipboard3.ApprovedDeviceKeyGrant
import app.clipboard3.ParsedAuthLink
import app.clipboard3.SessionStore
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.data.model.EmailVerifyResponse

internal class EmailVerifiedAction(
    private val viewModel: SignInViewModel,
    private val sessionId: String,
    private val accountId: String,
    private val request: EmailVerifyRequest,
    private val response: EmailVerifyResponse,
    private val appInstanceId: String,
    private val grant: ApprovedDeviceKeyGrant,
    private val pending: ParsedAuthLink,
    private val distinctId: String
) : () -> Unit {

    override fun invoke() {
        viewModel.tokenStore.saveSession(
            sessionId,
            accountId,
            request.device.deviceName,
            response.userId,
            response.accessToken,
            response.refreshToken,
            appInstanceId,
            request.email,
            true,
            null,
            grant
        )
        viewModel.pendingResult = pending
        viewModel.currentSession = null
        viewModel.lastSession = null
        // copy keeps every other field of the current UI state and changes only isLoading and
        // error.
        viewModel._uiState.value = viewModel._uiState.value.copy(isLoading = false, error = null)
        Analytics.identify(accountId, distinctId, request.email, true)
        Analytics.capture("funnel_step", mapOf("step" to "email_verified"))
    }

}
