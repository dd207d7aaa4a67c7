/*
 * Accepts URLs over https to any host, and over plain http only to loopback hosts or 10.0.2.2.
 */
package app.clipboard3

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object TrustedUrls {
    private val localHosts = setOf("localhost", "127.0.0.1", "::1", "10.0.2.2")

    fun isAllowedUrl(value: String?): Boolean =
        value?.trim()?.toHttpUrlOrNull()?.let(::isAllowedParsedUrl) == true

    fun normalizeAllowedUrl(value: String?): String? {
        val parsed = value?.trim()
            ?.trimEnd('/')
            ?.takeIf { it.isNotBlank() }
            ?.toHttpUrlOrNull()
            ?.takeIf(::isAllowedParsedUrl)
            ?: return null
        // A bare host parses with a root slash, which is trimmed back off here. Blank, unparseable
        // or rejected input gives null.
        return parsed.toString().trimEnd('/')
    }

    fun isAllowedParsedUrl(url: HttpUrl): Boolean =
        when (url.scheme) {
            "https" -> true
            "http" -> url.host in localHosts
            else -> false
        }
}
