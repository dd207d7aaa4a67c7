/*
 * Adds an Authorization header carrying the bearer token, plus X-Device-Id when a device id is
 * set, to every request before passing it down the chain.
 */
package app.auth

import okhttp3.Interceptor
import okhttp3.Response

class AuthHeaderInterceptor(
    val token: String,
    val deviceId: String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request =
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .apply { deviceId?.let { header("X-Device-Id", it) } }
                .build()
        return chain.proceed(request)
    }
}
