package com.pritabex.app.data.repository

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.text.Normalizer
import kotlin.text.Charsets

/** Canonical relay origin that every known relay host collapses to. */
private const val CANONICAL_RELAY_URL = "https://linkhost.example"

/** Relay hosts that are rewritten to the canonical origin. */
private val trustedHosts = setOf(
    "linkhost.example",
    "www.linkhost.example",
    "origin.linkhost.example",
    "r1.linkhost.example",
    "r2.linkhost.example",
    "apphost.example",
    "www.apphost.example",
    "origin.apphost.example",
    "sync.partner.example",
)

fun normalizeRelayUrl(relayUrl: String): String {
    val trimmed = relayUrl.trim().trimEnd('/')
    val uri = runCatching { URI(trimmed) }.getOrNull()
    val host = uri?.host?.lowercase()
    // Only a bare https origin on the default port counts. Any path, user info, query or fragment
    // keeps the URL as given, even on a listed host.
    val isTrusted = uri != null &&
        uri.scheme?.lowercase() == "https" &&
        (uri.port == -1 || uri.port == 443) &&
        (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") &&
        uri.rawUserInfo == null &&
        uri.rawQuery == null &&
        uri.rawFragment == null &&
        host in trustedHosts
    // A bare https link to a known relay host is replaced by the canonical origin.
    return if (isTrusted) CANONICAL_RELAY_URL else trimmed
}

/** Builds a share URL for the token and appends the given fragment unchanged. */
fun buildShareUrl(relayUrl: String, token: String, fragment: String): String {
    val base = normalizeRelayUrl(relayUrl)
    if (base.isBlank() || token.isBlank()) throw IllegalArgumentException("The server address is not available")
    // URLEncoder turns spaces into '+', which has no space meaning in a path. For example, "a b"
    // becomes "a%20b".
    val encoded = URLEncoder.encode(token, Charsets.UTF_8.name()).replace("+", "%20")
    return "$base/s/$encoded$fragment"
}

/** Runs the preparation step, then the action. */
suspend fun prepareThenRun(preparation: suspend () -> Unit, action: suspend () -> Unit) {
    // The action starts only after preparation returns. If preparation throws, the action never
    // runs.
    preparation.invoke()
    action.invoke()
}

/** Strips path components and rejects traversal/NUL names. */
fun sanitizeFileName(raw: String): String? {
    // File.name keeps only the last segment, so "../x.txt" becomes "x.txt".
    val leaf = File(raw.trim()).name
    val nfc = Normalizer.normalize(leaf, Normalizer.Form.NFC)
    return if (nfc.isBlank() || nfc == "." || nfc == ".." || nfc.contains('\u0000')) null else nfc
}

internal fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
