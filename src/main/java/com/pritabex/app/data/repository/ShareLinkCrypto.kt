package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ShareLinkOwnerCopy
import java.net.URI
import java.security.SecureRandom
import java.util.Base64

object ShareLinkCrypto {
    val secureRandom = SecureRandom()
    val idPattern = Regex("^[A-Za-z0-9._:/-]+\$")
    val allowedOrigins = listOf(
        "https://pairsite.example",
        "https://www.pairsite.example",
        "https://origin.pairsite.example",
        "https://r1.pairsite.example",
        "https://r2.pairsite.example",
        "https://sampleapp.example",
        "https://www.sampleapp.example",
        "https://origin.sampleapp.example",
        "https://sync.partner.example",
    )

    fun buildOwnerCopyPayload(keyVersion: Int, accountId: String, linkId: String, serverUrl: String): ByteArray? {
        // The pattern excludes quotes and backslashes, so these values can go into the JSON text
        // below without escaping; any mismatch returns null.
        val origin = normalizeOrigin(serverUrl)?.takeIf { origin ->
            accountId.matches(idPattern) &&
                linkId.matches(idPattern) &&
                origin.matches(idPattern)
        } ?: return null
        return """["sampleapp.share-link-owner-copy.v1","$accountId","$linkId","${origin}",$keyVersion]"""
            .toByteArray(Charsets.UTF_8)
    }

    fun normalizeOrigin(url: String): String? {
        val uri = try {
            URI(url.trim())
        } catch (_: Throwable) {
            return null
        }
        if (uri.rawUserInfo != null) return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase() ?: return null
        return when (scheme) {
            "https", "http" -> {
                val defaultPort = if (scheme == "https") 443 else 80
                "$scheme://$host${if (uri.port == -1 || uri.port == defaultPort) "" else ":${uri.port}"}"
            }
            else -> null
        }
    }

    fun isValidOwnerCopy(value: ShareLinkOwnerCopy): Boolean {
        if (value.keyVersion <= 0) return false
        val nonce = value.nonce
        val ciphertext = value.ciphertext
        // Sixteen Base64 characters encode exactly 12 bytes, and 43692 is the Base64 length of
        // 32768 bytes (10923 groups of 4), so oversized input is rejected before it is decoded.
        if (nonce == null || ciphertext == null || nonce.length != 16 || ciphertext.length > 43692) return false
        // Nonce must decode to 12 bytes and the ciphertext to 17..32768 bytes.
        return try {
            Base64.getDecoder().decode(nonce).size == 12 &&
                Base64.getDecoder().decode(ciphertext).size in 17 until 32769
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    fun isValidShareLink(content: ShareLinkOwnerContent, serverUrl: String): Boolean {
        if (content.url.isEmpty() || content.url.length > 24000) return false
        if (content.originalFileName != null && (content.originalFileName.isEmpty() || content.originalFileName.length > 1024)) return false
        if (content.plainSizeBytes != null && content.plainSizeBytes < 0) return false
        val uri = try {
            URI(content.url)
        } catch (_: Throwable) {
            return false
        }
        val expectedOrigin = normalizeOrigin(serverUrl) ?: return false
        // Both URLs pass through normalizeOrigin, so letter case and a default port don't affect
        // the match.
        if (normalizeOrigin(content.url) != expectedOrigin || uri.rawUserInfo != null || uri.rawQuery != null) return false
        val path = uri.rawPath ?: return false
        // For example, /s/abc passes, /s/abc/d fails because a slash follows index 3, and /s/ on
        // its own fails the length check.
        if (!path.startsWith("/s/") || path.length <= 3 || path.indexOf('/', startIndex = 3) >= 0) return false
        return uri.rawFragment == null || uri.rawFragment.isEmpty() || uri.rawFragment.startsWith("tbsl1.")
    }

    fun extractSharePath(url: String, baseUrl: String): String? {
        val uri = try {
            URI(url)
        } catch (_: Throwable) {
            return null
        }
        val expectedOrigin = normalizeOrigin(baseUrl) ?: return null
        val path = uri.rawPath?.takeIf { it.startsWith("/s/") && it.length > 3 } ?: return null
        val query = uri.rawQuery
        if (query != null || uri.rawUserInfo != null) return null
        val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
        return "$expectedOrigin$path$fragment"
    }
}
