@file:JvmName("DynamicBaseUrlInterceptorKt")

package com.pritabex.app.data.api

import app.clipboard3.TrustedUrls
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.IOException

/**
 * Rewrites requests aimed at the placeholder host onto the stored server
 * endpoint; other hosts are left as they are. A stored endpoint that fails
 * the URL guard is rejected.
 */
@Throws(IOException::class)
internal fun resolveDynamicBaseUrl(originalUrl: HttpUrl, storedUrl: String?): HttpUrl {
    val storedEndpoint = storedUrl?.trimEnd('/')?.toHttpUrlOrNull()
    if (!storedUrl.isNullOrBlank() &&
        (storedEndpoint == null || !TrustedUrls.isAllowedParsedUrl(storedEndpoint))
    ) {
        throw IOException("Configured server endpoint is not allowed")
    }
    if (storedEndpoint == null || originalUrl.host != "placeholder.local") return originalUrl
    return originalUrl.newBuilder()
        .scheme(storedEndpoint.scheme)
        .host(storedEndpoint.host)
        .port(storedEndpoint.port)
        .build()
}
