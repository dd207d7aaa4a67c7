/*
 * Signs a user in after email verification and records the resulting session. The flow refreshes
 * any stored token, optionally attaches a device-key proof, then sends the verify request. On
 * success it resolves a folder and hands a SignInSessionSave to the token store; on failure it
 * writes error details into the view model's UI state. The token store is checked against
 * activeJob after network calls, and the finally block clears view-model fields only while they
 * still point at this attempt.
 */
package app.auth

import app.ui.remotefiles.RelaySupport
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.DeviceKeyProofPayload
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.data.model.EmailVerifyResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.clipboard3.Analytics
import app.clipboard3.ApprovedDeviceKeyGrant
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardHelper
import app.clipboard3.ErrorReporter
import app.clipboard3.ParsedAuthLink
import app.clipboard3.SessionEntry

/**
 * Holds every input for one sign-in attempt; activeJob is the identity that the token store and
 * the view model compare against.
 */
internal class EmailVerifySignInCoroutine(
    private val viewModel: SignInViewModel,
    private val baseUrl: String,
    private val verifyRequest: EmailVerifyRequest,
    private val activeJob: SessionEntry,
    private val pendingPair: Pair<String, String>?,
    private val sessionLock: AuthSessionSnapshot,
    private val pendingRequest: EmailVerifyRequest,
    private val options: ApprovedDeviceKeyGrant?,
    private val callbacks: ParsedAuthLink?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val deviceId = verifyRequest.device.deviceId
            // The refreshed token decides how loginApi is built: with no token, the device id is
            // also passed as null.
            val storedToken = SignInViewModel.refreshSession(viewModel, baseUrl, deviceId, activeJob)
            val loginApi: PritaBexApi =
                viewModel.createApi(
                    baseUrl,
                    storedToken,
                    if (storedToken != null) deviceId else null,
                    activeJob,
                )
            // A device key proof is only attached when a pending pair was handed in.
            val proof: DeviceKeyProofPayload? =
                pendingPair?.let { pair ->
                    val proofApi: PritaBexApi = viewModel.createApi(baseUrl, null, null, activeJob)
                    ClipboardHelper.instance.requestEmailProof(proofApi, baseUrl, verifyRequest.device.deviceId, pair)
                }
            // Only keyProof on the device is replaced; with no pending pair it is set to null.
            val requestWithProof = verifyRequest.copy(device = verifyRequest.device.copy(keyProof = proof))
            val emailVerifyResponse = loginApi.emailVerify(requestWithProof)
            // The network call has suspended, so the attempt is checked against the token store
            // before the response is used.
            viewModel.tokenStore.requireOperation(activeJob)
            if (emailVerifyResponse.isSuccessful) {
                // A successful response with no body throws here, and the catch block turns it
                // into an error message.
                val body = emailVerifyResponse.body()!!
                // A server-assigned device id wins; for example, a body device of null keeps the
                // id that was sent.
                val verifiedDeviceId = body.device?.deviceId ?: verifyRequest.device.deviceId
                val authedApi: PritaBexApi =
                    viewModel.createApi(baseUrl, body.accessToken, verifiedDeviceId, activeJob)
                val folderId = AppUtil.resolveFolderId(authedApi, body.userId)
                viewModel.tokenStore.requireOperation(activeJob)
                // Without a folder nothing is saved, and the user sees a retry message.
                if (folderId == null) {
                    viewModel._uiState.value =
                        viewModel._uiState.value.copy(
                            isLoading = false,
                            error = "Signed in, but no folder is available yet — try again.",
                        )
                    return
                }
                // The save runs through the token store, keyed by activeJob, instead of being
                // called directly.
                viewModel.tokenStore.runIfOperation(
                    activeJob,
                    SignInSessionSave(
                        viewModel = viewModel,
                        baseUrl = baseUrl,
                        verifiedDeviceId = verifiedDeviceId,
                        pendingRequest = pendingRequest,
                        emailBody = body,
                        folderId = folderId,
                        options = options,
                        callbacks = callbacks,
                        resolvedId = body.userId,
                    ),
                )
            } else {
                Analytics.capture("funnel_step", mapOf("step" to "email_verify_failed"))
                val errorBody = emailVerifyResponse.errorBody()?.string()
                val rateLimited = RelaySupport.isRateLimitError(emailVerifyResponse.code(), errorBody)
                val status =
                    if (rateLimited) {
                        null
                    } else {
                        viewModel._uiState.value.status
                    }
                // The flag is true only when the error body's code is exactly
                // device_limit_reached.
                val deviceLimit = RelaySupport.extractErrorCode(errorBody) == "device_limit_reached"
                viewModel._uiState.value =
                    viewModel._uiState.value.copy(
                        isLoading = false,
                        status = status,
                        error = SignInViewModel.errorMessage(viewModel, emailVerifyResponse.code(), errorBody),
                        deviceLimitReached = deviceLimit,
                    )
            }
        } catch (e: Exception) {
            // Errors from an attempt the token store no longer treats as current leave the UI
            // untouched.
            if (viewModel.tokenStore.isOperationCurrent(activeJob)) {
                viewModel._uiState.value =
                    viewModel._uiState.value.copy(
                        isLoading = false,
                        error = ErrorReporter.errorMessage(viewModel.appContext, e, "signin"),
                    )
            }
        } finally {
            // The identity check keeps a newer attempt's session and pending result from being
            // cleared by this one finishing.
            if (viewModel.currentSession === activeJob) {
                viewModel.currentSession = null
                viewModel.pendingResult = null
            }
            // The view model's job is cleared only if it is the job running this coroutine.
            if (viewModel.activeJob === scope.coroutineContext[Job]) {
                viewModel.activeJob = null
            }
        }
    }
}

/**
 * Stores the session a verified sign-in produced: the server, this device, the account's tokens and
 * folder, the email the code went to (verified by that code) and any approved device-key grant.
 */
internal class SignInSessionSave(
    private val viewModel: SignInViewModel,
    private val baseUrl: String,
    private val verifiedDeviceId: String,
    private val pendingRequest: EmailVerifyRequest,
    private val emailBody: EmailVerifyResponse,
    private val folderId: String,
    private val options: ApprovedDeviceKeyGrant?,
    private val callbacks: ParsedAuthLink?,
    private val resolvedId: String,
) : () -> Unit {
    /**
     * Whitespace-only or missing emails become null; for example, "  " gives null, so
     * emailVerified is saved as false.
     */
    override fun invoke() {
        val email = pendingRequest.email?.trim()?.takeIf { it.isNotEmpty() }
        viewModel.tokenStore.saveSession(
            serverUrl = baseUrl,
            deviceId = verifiedDeviceId,
            deviceName = emailBody.device?.deviceName ?: pendingRequest.device.deviceName,
            userId = resolvedId,
            accessToken = emailBody.accessToken,
            refreshToken = emailBody.refreshToken,
            folderId = folderId,
            email = email,
            emailVerified = email != null,
            approvedKeyGrant = options,
        )
        // A non-null parsed link marks this as a link sign-in in analytics; otherwise it counts as
        // a code sign-in.
        Analytics.capture("funnel_step", mapOf("step" to if (callbacks != null) "link_verified" else "email_verified"))
        // Only isLoading and error are reset; every other UI field keeps its value.
        viewModel._uiState.value = viewModel._uiState.value.copy(isLoading = false, error = null)
    }
}
