/*
 * Runs one email sign-in start for SignInViewModel: when linking an email to a guest it first
 * refreshes the session, then calls the email-start endpoint and writes the outcome into the view
 * model's UI state. After each network step, requireOperation(params) ties the work to its session
 * entry, and the finally block clears the view model's session, pending result and job only while
 * they still belong to this run.
 */
package app.auth

import com.foldpair.app.R
import com.pritabex.app.data.model.EmailStartRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.clipboard3.Analytics
import app.clipboard3.ErrorReporter
import app.clipboard3.SessionEntry

internal class EmailSignInLambda(
    private val params: SessionEntry,
    private val viewModel: SignInViewModel,
    private val linkEmail: Boolean,
    private val serverUrl: String,
    private val email: String,
) {
    suspend operator fun CoroutineScope.invoke() {
        val appContext = viewModel.appContext
        val tokenStore = viewModel.tokenStore
        val uiState = viewModel._uiState
        try {
            val issuerToken = if (linkEmail) tokenStore.accessToken() else null
            // A refreshed token is sought only when linking and an access token exists; otherwise
            // freshAuthToken stays null, which in linking mode ends the attempt with a sign-in
            // error.
            val freshAuthToken = if (issuerToken != null && linkEmail) {
                SignInViewModel.refreshSession(viewModel, serverUrl, tokenStore.getDeviceId().orEmpty(), params)
            } else {
                null
            }
            tokenStore.requireOperation(params)
            if (linkEmail && freshAuthToken == null) {
                uiState.value = uiState.value.copy(
                    error = appContext.getString(R.string.error_signin_failed),
                    isLoading = false,
                )
                return
            }

            // The device id is passed only alongside a fresh token, so a plain sign-in builds the
            // client with neither.
            val api = viewModel.createApi(serverUrl, freshAuthToken, if (freshAuthToken != null) tokenStore.getDeviceId() else null, params)
            val response = api.emailStart(
                EmailStartRequest(email, accountIntent = if (linkEmail) "link_email_to_guest" else null),
            )
            tokenStore.requireOperation(params)
            // A 202 is treated like any successful code and moves the screen to the code-entry
            // state.
            if (response.isSuccessful || response.code() == 202) {
                Analytics.capture("funnel_step", mapOf("step" to "email_start_submitted"))
                uiState.value = uiState.value.copy(
                    isLoading = false,
                    codeSent = true,
                    status = CodeEmailed(email),
                    code = "",
                    error = null,
                )
            } else {
                uiState.value = uiState.value.copy(
                    error = SignInViewModel.errorMessage(viewModel, response.code(), response.errorBody()?.string()),
                    isLoading = false,
                )
            }
        } catch (e: Exception) {
            // Errors from a superseded operation are dropped so they cannot overwrite a newer
            // attempt's state.
            if (tokenStore.isOperationCurrent(params)) {
                uiState.value = uiState.value.copy(
                    error = ErrorReporter.errorMessage(appContext, e, "signin"),
                    isLoading = false,
                )
            }
        } finally {
            if (viewModel.currentSession === params) {
                viewModel.currentSession = null
                viewModel.pendingResult = null
            }
            // The identity checks keep a session or job started meanwhile from being cleared.
            if (viewModel.activeJob === coroutineContext[Job]) viewModel.activeJob = null
        }
    }
}
