package com.pritabex.app.data.api

import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import okhttp3.Interceptor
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
        tokenStore.requireAuthSession(requestSession)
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
