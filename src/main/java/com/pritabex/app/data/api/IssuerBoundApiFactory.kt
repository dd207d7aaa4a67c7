/*
 * Builds a Retrofit client bound to one server and one session. Its own interceptor runs first: it
 * rejects a stale onboarding operation or a changed session, then tags the request with the
 * session and the issuer. AuthInterceptor then reads those tags and signs the request only when
 * authenticate is set and the issuer matches the request host. Redirects are not followed.
 */
package com.pritabex.app.data.api

import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionEntry
import app.clipboard3.SessionStore
import app.clipboard3.TrustedUrls
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import javax.inject.Inject

internal class IssuerBoundApiFactory @Inject constructor(
    private val tokenStore: SessionStore,
    private val authInterceptor: AuthInterceptor
) {
    internal fun create(
        serverUrl: String,
        session: AuthSessionSnapshot,
        authenticate: Boolean,
        operation: SessionEntry? = null
    ): PritaBexApi {
        // A disallowed endpoint throws IllegalArgumentException before any client is built.
        require(TrustedUrls.isAllowedUrl(serverUrl)) { "Server endpoint is not allowed" }
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(
                Interceptor { chain ->
                    if (operation != null && !tokenStore.isOperationCurrent(operation)) {
                        throw IOException("onboarding_operation_changed")
                    }
                    tokenStore.requireAuthSession(session)
                    // Tags must be set before authInterceptor runs, since it is added after this
                    // one.
                    chain.proceed(
                        chain.request().newBuilder()
                            .tag(AuthSessionSnapshot::class.java, session)
                            .tag(IssuerBoundRequest::class.java, IssuerBoundRequest(serverUrl, authenticate))
                            .build()
                    )
                }
            )
            .addInterceptor(authInterceptor)
            .build()
        // The trailing slash lets Retrofit resolve the relative API paths beneath the server's
        // path.
        return Retrofit.Builder()
            .baseUrl(serverUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PritaBexApi::class.java)
    }
}
