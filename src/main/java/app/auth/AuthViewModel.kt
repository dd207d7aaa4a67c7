/*
 * Drives an email sign-in screen: it keeps the form in a StateFlow and checks the typed email or
 * six-digit code. It loads or creates the device key, then launches either a send-link job or a
 * verify job on viewModelScope. Each attempt first calls tokenStore.beginOperation and records the
 * returned entry. API clients from createApi carry a SessionInterceptor that fails requests once
 * that entry stops being current. activeJob holds the most recently launched job, which
 * cancelPending cancels. The companion turns HTTP failures into user-facing messages and refreshes
 * a session's tokens.
 */
package app.auth

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard3.ApprovedDeviceKeyGrant
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.DeviceKeyStore
import app.clipboard3.ErrorReporter
import app.clipboard3.ParsedAuthLink
import app.clipboard3.RelayUrls
import app.clipboard3.SessionEntry
import app.clipboard3.SessionStore
import app.clipboard3.TrustedUrls
import com.foldpair.app.R
import com.google.gson.JsonParser
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.AuthRefreshRequest
import com.pritabex.app.data.model.AuthRefreshResponse
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@HiltViewModel
class SignInViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    @JvmField internal val tokenStore: SessionStore,
    private val deviceKeyStore: DeviceKeyStore
) : ViewModel() {
    /**
     * Seeded with the device name from RelayUrls.deviceName; every update replaces the whole value
     * through copy, so collectors always see one complete snapshot.
     */
    @JvmField internal val _uiState = MutableStateFlow(
        SignInUiState(deviceName = RelayUrls.deviceName(appContext))
    )
    val uiState: StateFlow<SignInUiState> = _uiState
    /**
     * Set inside the verify coroutine and reset in its finally block; the send-link path never
     * changes it.
     */
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: MutableStateFlow<Boolean> = _isSubmitting
    /**
     * Server URL taken from an auth link; pickRelayUrl weighs it against the stored server URL,
     * and checkEndpoint vets that same choice.
     */
    var serverLink: String? = null
    @JvmField internal var lastSession: SessionEntry? = null
    @JvmField internal var lastSessionResult: ParsedAuthLink? = null
    /**
     * Entry from the latest beginOperation; the launched jobs and their interceptors are bound to
     * it.
     */
    @JvmField internal var currentSession: SessionEntry? = null
    /**
     * Link of the verify in progress; the send-link path and typed-code verifies set it to null.
     */
    @JvmField internal var pendingResult: ParsedAuthLink? = null
    @JvmField internal var activeJob: Job? = null

    /**
     * Reads activeJob under the store's lock and cancels outside it; with no job launched yet this
     * does nothing, and isLoading is not reset here.
     */
    fun cancelPending() {
        tokenStore.runLocked {
            activeJob
        }?.cancel(null)
    }

    fun updateCode(code: String) {
        // Clearing the error on each edit hides a stale message as soon as the user types.
        _uiState.value = _uiState.value.copy(code = code, error = null)
    }

    /** Signs in with a parsed auth link, on the server the link names when it names one. */
    fun applyLink(link: ParsedAuthLink) {
        // A link without a server URL leaves any earlier serverLink in place.
        link.serverUrl?.let { serverLink = it }
        val keyResult = loadDeviceKey()
        // loadDeviceKey has already put the error into the UI state, so returning is enough.
        if (keyResult.isFailure) return
        // fromAnotherDevice is false, but because a link is passed, verifyEmail still builds a key
        // grant.
        verifyEmail(
            EmailVerifyRequest(authId = link.authId, secret = link.secret, device = buildDevice()),
            link,
            false,
            keyResult.getOrNull(),
        )
    }

    /** Continues a sign-in whose code was already emailed to [email]. */
    fun resumeWithEmail(email: String) {
        _uiState.value = _uiState.value.copy(email = email, codeSent = true, status = CodeEmailed(email), error = null)
    }

    fun updateEmail(email: String) {
        clearError()
        // Editing the email drops the pending email sign-in (clearError), so a later verify starts
        // from a fresh auth state; a signed-in session stays, as linking a guest's email needs it.
        _uiState.value = _uiState.value.copy(
            email = email,
            isLoading = _uiState.value.isLoading,
            error = null,
        )
    }

    /**
     * Success may carry a null pair when no verified key pair is loaded; failure comes only from
     * an exception, and then isLoading is cleared and the error shown.
     */
    fun loadDeviceKey(): Result<Pair<String, String>?> {
        return try {
            // A fresh device makes its key pair here (buildDevice sends its public key), so the
            // verify carries the proof for that key.
            deviceKeyStore.getOrCreateDeviceKeyPair()
            val pair = deviceKeyStore.loadVerifiedDeviceKeyPair()
            Result.success(pair)
        } catch (e: Exception) {
            val current = _uiState.value
            _uiState.value = current.copy(
                isLoading = false,
                error = ErrorReporter.errorMessage(appContext, e, "signin_device_key")
            )
            Result.failure(e)
        }
    }

    fun sendSignInLink(linkToGuest: Boolean) {
        // Ignores repeat taps while a request is in flight.
        if (_uiState.value.isLoading) {
            return
        }
        clearError()
        val current = _uiState.value
        val email = current.email.trim()
        // Only a minimal check: "a@b" passes, "ab" or "   " fails.
        if (email.isBlank() || !email.contains('@')) {
            _uiState.value = current.copy(
                error = appContext.getString(R.string.signin_error_invalid_email)
            )
            return
        }
        if (!checkEndpoint()) {
            return
        }
        // The relay is fixed before launch, from the same inputs checkEndpoint just approved.
        val relay = RelayUrls.pickRelayUrl(serverLink, tokenStore.getServerUrl())
        // Starting a new operation means an earlier job's requests fail in SessionInterceptor once
        // the store no longer reports their entry as current.
        val namespace = tokenStore.beginOperation()
        currentSession = namespace
        pendingResult = null
        _uiState.value = current.copy(
            isLoading = true,
            error = null
        )
        // LAZY start ensures activeJob is assigned before the body can run; the job is started
        // right after.
        activeJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            with(EmailSignInLambda(namespace, this@SignInViewModel, linkToGuest, relay, email)) { invoke() }
        }
        activeJob?.start()
    }

    fun submitCode(linkToGuest: Boolean) {
        val current = _uiState.value
        if (current.isLoading) {
            return
        }
        val code = current.code.trim()
        // "12345" (too short) and "12345a" are rejected; Character.isDigit also accepts non-ASCII
        // digits.
        if (code.length != 6 || !code.all { Character.isDigit(it) }) {
            _uiState.value = current.copy(
                error = appContext.getString(R.string.signin_error_enter_6digit_code)
            )
            return
        }
        val accountEmail = current.email.trim()
        if (accountEmail.isBlank() || !accountEmail.contains('@')) {
            _uiState.value = current.copy(
                error = appContext.getString(R.string.signin_error_enter_account_email)
            )
            return
        }
        val keyResult = loadDeviceKey()
        if (keyResult.exceptionOrNull() != null) {
            return
        }
        // Cannot throw here, since failure returned above; the value may still be null.
        val value = keyResult.getOrThrow()
        // A typed code passes no link, so the key grant depends only on codeFromAnotherDevice.
        verifyEmail(
            EmailVerifyRequest(
                email = accountEmail,
                code = code,
                device = buildDevice(),
                accountIntent = if (linkToGuest) "link_email_to_guest" else null
            ),
            null,
            current.codeFromAnotherDevice,
            value
        )
    }

    fun verifyEmail(
        request: EmailVerifyRequest,
        link: ParsedAuthLink?,
        fromAnotherDevice: Boolean,
        pair: Pair<String, String>?
    ) {
        clearError()
        if (!checkEndpoint()) {
            return
        }
        val relay = RelayUrls.pickRelayUrl(serverLink, tokenStore.getServerUrl())
        val namespace = tokenStore.beginOperation()
        currentSession = namespace
        pendingResult = link
        val entry = namespace.session
        // A session stored for another relay gets a fresh device id.
        val deviceId = if (RelayUrls.isSameRelay(entry.serverUrl, relay) || entry.serverUrl.isNullOrBlank()) {
            entry.deviceKey ?: request.device.deviceId
        } else {
            // A UUID without hyphens gives a 32-character hex id.
            UUID.randomUUID().toString().replace("-", "")
        }
        // Only the device id is replaced; the unmodified request is also passed to the coroutine.
        val eph = request.copy(
            device = request.device.copy(deviceId = deviceId)
        )
        // A grant for this device's e2e key is made only for link or other-device approval; a
        // missing or blank key yields no grant.
        val grant = if (fromAnotherDevice || link != null) {
            eph.device.e2ePublicKey
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { ApprovedDeviceKeyGrant(requestId = null, devicePublicKey = it) }
        } else {
            null
        }
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            error = null,
        )
        activeJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            // isSubmitting marks the verify only, so the screen completes sign-in when it settles
            // without an error.
            _isSubmitting.value = true
            try {
                EmailVerifySignInCoroutine(this@SignInViewModel, relay, eph, namespace, pair, entry, request, grant, link)(this)
            } finally {
                _isSubmitting.value = false
            }
        }
        activeJob?.start()
    }

    fun createApi(baseUrl: String, token: String?, deviceId: String?, entry: SessionEntry): PritaBexApi {
        // With redirects off, 3xx responses come back as they are instead of being followed to
        // another host.
        val newBuilder = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(SessionInterceptor(this, entry))
        // The auth header is added only when a token is given; refreshSession passes null.
        token?.let { newBuilder.addInterceptor(AuthHeaderInterceptor(it, deviceId)) }
        return Retrofit.Builder()
            .baseUrl(baseUrl + "/")
            .client(newBuilder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PritaBexApi::class.java)
    }

    fun buildDevice(): EmailVerifyDevice {
        // Falls back to a fresh 32-character hex id when none is stored; this method does not save
        // it.
        val deviceId = tokenStore.getDeviceId() ?: UUID.randomUUID().toString().replace("-", "")
        // A blank device name falls back to the hardware model.
        val trim = _uiState.value.deviceName.ifBlank { Build.MODEL }
        val devicePublicKey = deviceKeyStore.getDevicePublicKey()
        // publicKey and e2ePublicKey both come from getDevicePublicKey.
        return EmailVerifyDevice(
            deviceId = deviceId,
            deviceName = trim,
            publicKey = devicePublicKey,
            e2ePublicKey = deviceKeyStore.getDevicePublicKey(),
            e2eSupported = true,
            clipboardE2eSupported = true
        )
    }

    fun checkEndpoint(): Boolean {
        // Checks the same relay choice the send and verify paths use; on failure only the error is
        // set, and isLoading is left unchanged.
        if (!TrustedUrls.isAllowedUrl(RelayUrls.pickRelayUrl(serverLink, tokenStore.getServerUrl()))) {
            _uiState.value = _uiState.value.copy(
                error = "The server link is not a permitted endpoint"
            )
            return false
        }
        return true
    }

    fun clearError() {
        // Cleared under the store's lock, the same lock cancelPending uses.
        tokenStore.runLocked {
            lastSession = null
            lastSessionResult = null
        }
    }

    fun submitEmail(email: String, linkToGuest: Boolean) {
        if (_uiState.value.isLoading) {
            return
        }
        // This also resets the error and confirmLinkExisting, and drops the pending email sign-in.
        updateEmail(email)
        // codeSent picks the path: verify the typed code, or request a new code or link.
        if (_uiState.value.codeSent) {
            submitCode(linkToGuest)
        } else {
            sendSignInLink(linkToGuest)
        }
    }

    companion object {
        /**
         * A 401 always gives the prior-owner message whatever the body says. Otherwise the JSON
         * body's reasonCode, then error, then code is read. A body that is not a JSON object lands
         * in the catch, becomes null and gets the generic message. E.g. {"error":"invalid_code"}
         * with codeFromAnotherDevice true gives the other-device hint.
         */
        fun errorMessage(viewModel: SignInViewModel, code: Int, body: String?): String {
            val fromAnotherDevice = viewModel._uiState.value.codeFromAnotherDevice
            val context = viewModel.appContext
            if (code == 401) {
                return context.getString(R.string.signin_error_prior_owner)
                    ?: "This device is linked to another account. Sign in to that account on this device and retry, or use a different device."
            }
            // The server reports the reason under one of several keys.
            return when ((try {
                    val jsonObject = JsonParser.parseString(body ?: "").asJsonObject
                    jsonObject.get("reasonCode")?.asString
                        ?: jsonObject.get("error")?.asString
                        ?: jsonObject.get("code")?.asString
                } catch (e: Exception) {
                    null
                })) {
                "device_limit_reached" -> context.getString(R.string.signin_error_device_limit_reached)
                    ?: "This account has reached its device limit. Revoke an old device or upgrade your plan, then try again."
                "device_limit" -> context.getString(R.string.signin_error_device_limit)
                    ?: "This sign-in link reached its device limit. Request a new code."
                "invalid_code" -> if (fromAnotherDevice) {
                    context.getString(R.string.signin_error_invalid_code_device)
                        ?: "That code didn't work. Your other device may have replaced it with a newer one — open Add device there again, or paste its full link instead."
                } else {
                    context.getString(R.string.signin_error_invalid_code_email)
                        ?: "That code doesn't match. Check the latest email."
                }

                "code_expired" -> if (fromAnotherDevice) {
                    context.getString(R.string.signin_error_code_expired_device)
                        ?: "That code expired. Open Add device on your other device for a fresh one."
                } else {
                    context.getString(R.string.signin_error_code_expired_email)
                        ?: "The code expired (60 min). Send a new one."
                }

                "too_many_attempts" -> context.getString(R.string.signin_error_too_many_attempts)
                    ?: "Too many attempts. Wait a minute, then request a new code."
                "link_expired" -> context.getString(R.string.signin_error_link_expired)
                    ?: "That sign-in link expired. Enter your email to get a fresh one."
                "email_already_registered" -> context.getString(R.string.signin_error_email_already_registered)
                    ?: "This email already belongs to a separate account. Use another email, or sign in to that account."
                else -> context.getString(R.string.error_signin_failed)
                    ?: "Sign-in didn't work. Check your connection and try again."
            }
        }

        /**
         * Returns null when isSessionReady rejects the inputs or the session has no server URL.
         * Otherwise it posts the stored refresh token and lets resolveSession decide from the
         * response. Any other exception falls back to newVerifiedToken with the store's current
         * session.
         */
        suspend fun refreshSession(
            viewModel: SignInViewModel,
            accessToken: String,
            deviceId: String,
            entry: SessionEntry
        ): String? {
            val session = entry.session
            if (!isSessionReady(accessToken, deviceId, session)) {
                return null
            }
            val serverUrl = session.serverUrl ?: return null
            try {
                // No token or device id, so no auth header, but SessionInterceptor still binds the
                // call to entry.
                val api = viewModel.createApi(serverUrl, null, null, entry)
                val token = viewModel.tokenStore.prefs.getString("refresh_token", null)!!
                var apply: AuthRefreshResponse? = null
                val refreshToken = api.refreshToken(
                    AuthRefreshRequest(
                        deviceId = deviceId,
                        refreshToken = token
                    )
                )
                // A non-2xx reply leaves apply null, which resolveSession receives as well.
                if (refreshToken.isSuccessful) {
                    apply = refreshToken.body()
                }
                // The store methods are passed as references so resolveSession can write tokens
                // only if the session is still current and capture the result.
                return resolveSession(
                    session,
                    accessToken,
                    deviceId,
                    apply,
                    viewModel.tokenStore::updateAuthTokensIfCurrent,
                    viewModel.tokenStore::captureAuthSession
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being handled as a
                // failed refresh.
                throw e
            } catch (e2: Exception) {
                return newVerifiedToken(session, viewModel.tokenStore.currentAuthSession(), accessToken, deviceId)
            }
        }
    }
}

/**
 * Lets a sign-in request through only while [entry] is still the current onboarding operation, so a
 * response that arrives after the user started over is dropped rather than applied.
 */
class SessionInterceptor(
    private val viewModel: SignInViewModel,
    private val entry: SessionEntry,
) : okhttp3.Interceptor {
    override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
        // Checked before sending and again after the reply, because the operation can change while
        // the call is in flight.
        if (!viewModel.tokenStore.isOperationCurrent(entry)) throw java.io.IOException("Sign-in session changed")
        val response = chain.proceed(chain.request())
        if (!viewModel.tokenStore.isOperationCurrent(entry)) {
            // The response is closed before throwing so its body and connection are released.
            response.close()
            throw java.io.IOException("Sign-in session changed")
        }
        return response
    }
}
