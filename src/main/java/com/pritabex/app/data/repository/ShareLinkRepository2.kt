/*
 * Restores and backs up per-account encrypted copies of share-link details, so a link list can
 * show each link's local share path, file name and size. resolveShareLinks decrypts a server-held
 * owner copy for each link it can and passes the merged list to a callback. It then uploads fresh
 * copies for up to three links whose stored copy is missing or sealed under another key version.
 * resolveLinksWithTimeout runs that pass under a four-second limit and keeps whatever the callback
 * delivered before the limit. Copies are AES-GCM sealed with additional authenticated data built
 * from key version, account, link id and server URL. The two once-only report flags and the map of
 * rejected links are shared across calls on one instance.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ShareLinkOwnerCopy
import com.pritabex.app.data.model.ShareLinkSummary
import io.sentry.Sentry
import java.security.GeneralSecurityException
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import com.pritabex.app.data.api.SentryEventReporter

class ShareLinkRepository2(
    private val api: PritaBexApi,
    private val tokenStore: SessionStore,
    private val crypto: ClipboardE2eRepository
) {
    /**
     * Set on the first unreadable-copy report and never cleared, so an instance reports this at
     * most once.
     */
    private var unreadableReported = false
    /**
     * The same once-only guard, for 401/403 upload replies.
     */
    private var uploadRefused = false
    /**
     * Maps a link id to the System.nanoTime() of its last 400/404 upload reply; every read and
     * write takes this map's own lock.
     */
    private val missingLinkTimes = HashMap<String, Long>()

    suspend fun resolveShareLinks(
        identity: ClipboardSessionIdentity,
        links: List<ShareLinkSummary>,
        creatorIds: Set<String>,
        copies: Map<String, ShareLinkOwnerCopy>?,
        onResolved: (List<ShareLinkSummary>) -> Unit
    ): List<ShareLinkSummary> {
        // Without a usable key context, nothing is resolved and the input list comes back
        // unchanged.
        val ctx = findOwnerCopy(identity) ?: return links
        val resolved = links.map { link ->
            if (link.id in creatorIds || !link.localShareUrl.isNullOrEmpty()) return@map link
            val copy = copies?.get(link.id)
                ?.takeIf { ShareLinkCrypto.isValidOwnerCopy(it) }
                ?: return@map link
            // The session key is used when the versions match. Otherwise a stored key for the
            // copy's version is used, but only if the stored key owner is this account. Example: a
            // copy at version 2 with a session at version 3 goes to decodeAccountKey(2).
            val key = ctx.accountKey.takeIf { copy.keyVersion == ctx.keyVersion }
                ?: tokenStore.prefs
                    .takeIf { it.getString("account_key_owner", null) == ctx.accountId }
                    ?.let { decodeAccountKey(copy.keyVersion) }
                ?: return@map link
            val relay = identity.relayUrl
            val origin = ShareLinkCrypto.normalizeOrigin(relay)
            // The relay's own origin is tried first, then the other known origins.
            val origins = origin?.let {
                if (it in ShareLinkCrypto.allowedOrigins) {
                    listOf(it) + (ShareLinkCrypto.allowedOrigins - it)
                } else {
                    listOf(it)
                }
            }.orEmpty()
            // The first origin that opens the copy wins, and its path must still pass
            // extractSharePath and isValidShareLink against the relay.
            val decrypted = origins.firstNotNullOfOrNull { decryptedOrigin ->
                decryptOwnerCopy(copy, key, identity.accountId, link.id, decryptedOrigin)
            }?.let { decoded ->
                ShareLinkCrypto.extractSharePath(decoded.url, relay)?.let { path ->
                    ShareLinkOwnerContent(path, decoded.originalFileName, decoded.plainSizeBytes)
                        .takeIf { r -> ShareLinkCrypto.isValidShareLink(r, relay) }
                }
            } ?: run {
                val now = Instant.now()
                // A link counts as live when it is not revoked and its expiry lies in the future;
                // an expiry that fails to parse also counts as live.
                val live = link.revokedAtUtc == null &&
                    (runCatching { OffsetDateTime.parse(link.expiresAtUtc).toInstant() }
                        .getOrNull()
                        ?.isAfter(now) ?: true)
                // Only a live link with an unreadable copy is reported.
                if (live && !unreadableReported) {
                    unreadableReported = true
                    // runCatching keeps a reporting failure from breaking resolution.
                    runCatching {
                        Sentry.withScope(SentryEventReporter("sharelink-owner-copy-unreadable", 7))
                    }
                }
                return@map link
            }
            // Decrypted values fill in the link, and the server's own file name and size are kept
            // where the copy leaves them out.
            link.copy(
                originalFileName = decrypted.originalFileName ?: link.originalFileName,
                sizeBytes = decrypted.plainSizeBytes ?: link.sizeBytes,
                localShareUrl = ShareLinkCrypto.extractSharePath(
                    decrypted.url,
                    normalizeRelayUrl(identity.relayUrl)
                ) ?: decrypted.url
            )
        }
        // If the session changed during decryption, the callback is skipped and the original list
        // is returned.
        if (!tokenStore.isCurrentIdentity(identity)) return links
        onResolved(resolved)
        val key = ctx.accountKey ?: return resolved
        // With a null map, no uploads are attempted.
        if (copies == null) return resolved
        val now = Instant.now()
        // Links the server recently rejected are skipped for ten minutes.
        val candidates = resolved.filter { link ->
            synchronized(missingLinkTimes) {
                val last = missingLinkTimes[link.id]
                // An entry ten minutes old (600,000,000,000 ns) is removed, and the link becomes a
                // candidate again.
                if (last == null || System.nanoTime() - last >= 10L * 60L * 1_000_000_000L) {
                    missingLinkTimes.remove(link.id)
                    true
                } else false
            }
        }
        // Candidates must not be in creatorIds, must have a local share URL, must lack a valid
        // copy at the current key version and must not be expired; at most three are taken per
        // call.
        candidates.asSequence()
            .filterNot { it.id in creatorIds }
            .filter { !it.localShareUrl.isNullOrEmpty() }
            .filter { copies[it.id]?.takeIf(ShareLinkCrypto::isValidOwnerCopy)?.keyVersion != ctx.keyVersion }
            .filter { runCatching { OffsetDateTime.parse(it.expiresAtUtc).toInstant() }.getOrNull()?.isAfter(now) ?: true }
            .take(3).toList().forEach { link ->
                val localShareUrl = link.localShareUrl ?: return@forEach
                // A false result ends uploading for this call. A copy that cannot be built, or an
                // upload that fails in any other way, returns true and the loop moves on.
                if (!uploadOwnerCopy(identity, ctx.keyVersion, key, link.id, localShareUrl, link.originalFileName, link.sizeBytes)) return resolved
            }
        return resolved
    }

    /**
     * Returns the crypto session only if it matches this identity and account, has e2e enabled,
     * has a positive key version and the identity is still current; any non-cancellation error
     * gives null.
     */
    suspend fun findOwnerCopy(identity: ClipboardSessionIdentity): ClipboardCryptoSession? {
        val context = try {
            crypto.currentKeyContext()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates.
            throw e
        } catch (e: Exception) {
            null
        }
        return context?.takeIf {
            it.identity == identity && it.accountId == identity.accountId && it.e2eEnabled &&
                it.keyVersion > 0 && tokenStore.isCurrentIdentity(identity)
        }
    }

    suspend fun resolveLinksWithTimeout(
        identity: ClipboardSessionIdentity,
        links: List<ShareLinkSummary>,
        creatorIds: Set<String>,
        copies: Map<String, ShareLinkOwnerCopy>?
    ): List<ShareLinkSummary> {
        if (links.isEmpty() || identity.relayUrl.isBlank()) return links
        var resolved = links
        // On timeout, the block is cancelled, including any upload in flight, and resolved holds
        // the callback's list if it arrived, or else the input.
        withTimeoutOrNull(4_000L) {
            resolveShareLinks(identity, links, creatorIds, copies) { resolved = it }
        }
        return if (tokenStore.isCurrentIdentity(identity)) resolved else links
    }

    suspend fun uploadOwnerCopy(
        identity: ClipboardSessionIdentity,
        keyVersion: Int,
        key: ByteArray,
        linkId: String,
        localShareUrl: String,
        originalFileName: String?,
        sizeBytes: Long?
    ): Boolean {
        // No share path returns true, so the caller moves on. An empty name or one longer than
        // 1024 chars, and a negative size, are stored as absent.
        val content = ShareLinkOwnerContent(
            ShareLinkCrypto.extractSharePath(localShareUrl, identity.relayUrl) ?: return true,
            originalFileName?.takeIf { it.isNotEmpty() && it.length <= 1024 },
            sizeBytes?.takeIf { it >= 0 }
        )
        // A fresh random 12-byte nonce is made for each upload.
        val nonce = ByteArray(12).also(ShareLinkCrypto.secureRandom::nextBytes)
        val copy = encryptOwnerCopy(
            keyVersion, key, identity.accountId, linkId, identity.relayUrl, content, nonce
        ) ?: return true
        // The identity is checked again just before the network call; false stops the caller's
        // loop.
        if (!tokenStore.isCurrentIdentity(identity)) return false
        return try {
            val response = api.putShareLinkOwnerCopy(linkId, copy, identity)
            response.body()?.close()
            response.errorBody()?.close()
            when (response.code()) {
                401, 403 -> {
                    if (!uploadRefused) {
                        uploadRefused = true
                        runCatching {
                            Sentry.withScope(SentryEventReporter("sharelink-owner-copy-upload-refused", 7))
                        }
                    }
                    false
                }
                // Records the link so candidate filtering skips it for ten minutes; true lets the
                // next candidate go ahead.
                404, 400 -> {
                    synchronized(missingLinkTimes) { missingLinkTimes[linkId] = System.nanoTime() }
                    true
                }
                else -> true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Returns the stored key only if it decodes from Base64 to exactly 32 bytes; malformed Base64
     * gives null.
     */
    private fun decodeAccountKey(keyVersion: Int): ByteArray? =
        try {
            tokenStore.getAccountKey(keyVersion)
                ?.let { Base64.getDecoder().decode(it) }
                ?.takeIf { bytes -> bytes.size == 32 }
        } catch (e: IllegalArgumentException) {
            null
        }

    private fun encryptOwnerCopy(
        keyVersion: Int,
        key: ByteArray,
        accountId: String,
        linkId: String,
        serverUrl: String,
        content: ShareLinkOwnerContent,
        nonce: ByteArray
    ): ShareLinkOwnerCopy? {
        if (keyVersion <= 0 || key.size != 32 || !ShareLinkCrypto.isValidShareLink(content, serverUrl)) return null
        val payload = ShareLinkCrypto.buildOwnerCopyPayload(
            keyVersion, accountId, linkId, serverUrl
        ) ?: return null
        // These field names must match the ones decryptOwnerCopy reads.
        val json = JsonObject().apply {
            addProperty("Url", content.url)
            addProperty("OriginalFileName", content.originalFileName)
            addProperty("PlainSizeBytes", content.plainSizeBytes)
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        try {
            // Ciphertext plus the 16-byte GCM tag must stay within 32 KiB.
            if (bytes.size + 16 > 32768) return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // A decryption whose payload is built from different inputs fails the GCM tag check.
            cipher.updateAAD(payload)
            val encrypted = cipher.doFinal(bytes)
            return ShareLinkOwnerCopy(
                keyVersion,
                Base64.getEncoder().encodeToString(nonce),
                Base64.getEncoder().encodeToString(encrypted)
            )
        } catch (e: GeneralSecurityException) {
            return null
        } finally {
            // The plaintext bytes are zeroed on every exit path.
            bytes.fill(0)
        }
    }

    private fun decryptOwnerCopy(
        copy: ShareLinkOwnerCopy,
        key: ByteArray,
        accountId: String,
        linkId: String,
        serverUrl: String
    ): ShareLinkOwnerContent? {
        if (!ShareLinkCrypto.isValidOwnerCopy(copy) || key.size != 32) return null

        fun failClosed(): ShareLinkOwnerContent? = null
        val payload = ShareLinkCrypto.buildOwnerCopyPayload(
            copy.keyVersion, accountId, linkId, serverUrl
        ) ?: return null
        // Any failure here, such as bad Base64, a wrong key or a tag mismatch, returns null.
        val plain = try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                    GCMParameterSpec(128, Base64.getDecoder().decode(copy.nonce)))
                updateAAD(payload)
            }.doFinal(Base64.getDecoder().decode(copy.ciphertext))
        } catch (e: Exception) {
            return failClosed()
        }
        try {
            val json = JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject
            // Only JSON string primitives are read; a number or object under the name counts as
            // absent.
            fun string(name: String) =
                json[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            val content = ShareLinkOwnerContent(
                url = string("Url") ?: return failClosed(),
                originalFileName = string("OriginalFileName"),
                plainSizeBytes = json["PlainSizeBytes"]
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong
            )
            // Even a copy that decrypts must pass share-link validation against this server URL.
            return content.takeIf { ShareLinkCrypto.isValidShareLink(it, serverUrl) }
        } catch (e: Exception) {
            return failClosed()
        } finally {
            plain.fill(0)
        }
    }
}
