package com.pritabex.app.data.api

import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import com.google.gson.Gson
import com.pritabex.app.data.model.AuthRefreshRequest
import com.pritabex.app.data.model.AuthRefreshResponse
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DynamicBaseUrlInterceptor @Inject constructor(
    private val tokenStore: SessionStore
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val taggedSession = originalRequest.tag(AuthSessionSnapshot::class.java)
        val requestSession = taggedSession ?: tokenStore.currentSession()
        // As for the identity below: an interceptor fails a call with an IOException only (OkHttp
        // rethrows anything else on its dispatcher thread after failing the call).
        try {
            tokenStore.requireAuthSession(requestSession)
        } catch (e: SessionMismatchException) {
            throw IOException("auth_session_changed", e)
        }
        val identity = originalRequest.tag(ClipboardSessionIdentity::class.java)
        if (identity != null) {
            try {
                tokenStore.requireIdentity(identity)
            } catch (e: SessionMismatchException) {
                throw IOException("clipboard_session_changed", e)
            }
        }
        val storedUrl = taggedSession?.serverUrl
            ?: if (identity != null) identity.relayUrl else requestSession.serverUrl
        val newBaseUrl = storedUrl?.trimEnd('/')

        // Rebuild the request with the correct base URL
        val newUrl = resolveDynamicBaseUrl(originalRequest.url, newBaseUrl)

        val newRequest = originalRequest.newBuilder()
            .url(newUrl)
            .tag(AuthSessionSnapshot::class.java, requestSession)
            .build()
        return chain.proceed(newRequest)
    }
}

/**
 * Signs each request with the session it was built for (the session tagged by
 * DynamicBaseUrlInterceptor, else the stored one): bearer token, device id and folder headers. A 401
 * renews the tokens once through auth/refresh and replays the request; a refresh answer naming this
 * device as revoked ends the session.
 */
class AuthInterceptor(val tokenStore: SessionStore) : Interceptor {
    private val refreshLock = Any()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val session = request.tag(AuthSessionSnapshot::class.java) ?: tokenStore.currentSession()
        if (isPublicEndpointPath(request.url.encodedPath, request.method, session.deviceKey.isNullOrBlank())) {
            return chain.proceed(stampClientContractHeaders(request))
        }
        val issuerBound = request.tag(IssuerBoundRequest::class.java)
        if (issuerBound != null && (!issuerBound.authenticate || !issuerMatchesRequestRelay(issuerBound.issuer, request.url))) {
            return chain.proceed(stampClientContractHeaders(request))
        }
        val identity = request.tag(ClipboardSessionIdentity::class.java)
        if (requiresCapturedClipboardSession(request.url.encodedPath) &&
            (identity == null || !clipboardSessionMatchesRequestRelay(identity, request.url))
        ) throw IOException("clipboard_session_required")
        val response = chain.proceed(authorize(request, session))
        if (response.code != 401 || session.deviceKey.isNullOrBlank() || isUnrefreshableSession(session)) {
            return executeDelegatedBlobDownload(response) { tokenStore.requireAuth(session) }
        }
        // Concurrent 401s renew once: a later caller finds the session already renewed.
        val renewed = synchronized(refreshLock) { AuthInterceptorInvoker(this, session, 0).invoke() as AuthSessionSnapshot? }
            ?: return response
        response.close()
        return executeDelegatedBlobDownload(chain.proceed(authorize(request, renewed))) { tokenStore.requireAuth(renewed) }
    }

    private fun authorize(request: Request, session: AuthSessionSnapshot): Request {
        tokenStore.requireAuth(session)
        val builder = request.newBuilder()
        session.deviceKey?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        session.sessionId?.takeIf { it.isNotBlank() }?.let { builder.header("X-Device-Id", it) }
        requestFolderHeader(request, session.userId)?.let { builder.header("X-Folder-Id", it) }
        return stampClientContractHeaders(builder.build())
    }

    /** Renews the tokens of [session]; null when it cannot be renewed. */
    private fun refresh(session: AuthSessionSnapshot): AuthSessionSnapshot? {
        val serverUrl = session.serverUrl ?: return null
        val deviceId = session.sessionId ?: return null
        val refreshToken = session.label ?: return null
        executeAuthRefreshRequest(
            serverUrl,
            gson.toJson(AuthRefreshRequest(deviceId, refreshToken)).toRequestBody(JSON),
        ).use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (isConfirmedOwnRefreshRevocation(response.code, body, deviceId)) {
                    AuthInterceptorInvoker(this, session, 1).invoke()
                }
                return null
            }
            val refreshed = gson.fromJson(body, AuthRefreshResponse::class.java) ?: return null
            return tokenStore.refreshTokens(refreshed.accessToken, refreshed.refreshToken, session)
        }
    }

    companion object {
        private val gson = Gson()
        private val JSON = "application/json".toMediaType()

        /** The renewed form of [session]: the stored one when another call already renewed it. */
        @JvmStatic
        fun applySession(interceptor: AuthInterceptor, session: AuthSessionSnapshot): AuthSessionSnapshot? =
            interceptor.tokenStore.currentIfMatches(session)?.takeIf { it.deviceKey != session.deviceKey }
                ?: interceptor.refresh(session)

        @JvmStatic
        fun clearSession(interceptor: AuthInterceptor, session: AuthSessionSnapshot): Boolean =
            interceptor.tokenStore.clearSessionIf(session, "This device was signed out \u2014 sign in again.", true)
    }
}

/** Tags a request built for [issuer]; [authenticate] says whether the session's token goes with it. */
internal data class IssuerBoundRequest(val issuer: String, val authenticate: Boolean)
