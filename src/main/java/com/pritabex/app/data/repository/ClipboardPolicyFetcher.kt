/*
 * Decides whether clipboard data can be end-to-end encrypted and with which account key.
 * ClipboardPolicyFetcher reads the relay's policy and reuses a policy cached on the repository for
 * the same identity for up to 15 s. It maps network and HTTP failures to hold reasons. The
 * repository turns a policy into a key context: it loads the key for the policy's version from
 * prefs, or opens the envelope the relay sealed to this device's key pair, then stores and
 * acknowledges it. Received events are opened with the key of their own version. The session
 * identity is checked again after each network call, so a result from a session that has since
 * been replaced is dropped.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardE2ePolicyResponse
import app.clipboard3.ClipboardSessionIdentity
import java.util.concurrent.CancellationException
import retrofit2.Response
import app.clipboard.RichClipboardCodec
import app.clipboard3.ClipboardEnvelope
import app.clipboard3.DeviceKeyStore
import app.clipboard3.SessionStore
import app.transfer.TransferUtils
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.AccountKeyEnvelopeAckRequest
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import java.io.IOException
import java.util.Base64

object ClipboardPolicyFetcher {
    /**
     * Cache lifetime in milliseconds, compared against the age of the cached entry.
     */
    private const val POLICY_CACHE_TTL_MS = 15_000L
    /**
     * HTTP codes meaning the relay has no policy endpoint; they map to RelayDoesNotNegotiate
     * instead of PolicyUnknown.
     */
    private val UNSUPPORTED_STATUS_CODES = setOf(404, 405, 501)

    /**
     * stillBound is checked before the cache and again after the request, so a replaced session
     * never receives a policy, whether cached or fresh.
     */
    suspend fun fetchPolicy(
        identity: ClipboardSessionIdentity,
        session: ClipboardE2eRepository,
        nowMs: Long,
        stillBound: () -> Boolean,
        fetch: suspend () -> Response<ClipboardE2ePolicyResponse>
    ): ClipboardE2ePolicyResult {
        if (!stillBound()) return Held(
            ClipboardHoldReason.SessionUnavailable
        )

        val cached = session.policyCache
            ?.takeIf {
                // A hit needs the same identity and an age in [0, 15000) ms. Fetched at 1000: now
                // 15999 hits, now 16000 misses, and a clock set back before 1000 misses.
                it.identity == identity && nowMs >= it.fetchedAtMs &&
                    nowMs - it.fetchedAtMs < POLICY_CACHE_TTL_MS
            }
            ?.policy
        if (cached != null) return ClipboardPolicyReady(cached)

        val response = try {
            fetch()
        } catch (error: Exception) {
            // Cancellation is rethrown so coroutine cancellation still propagates; every other
            // exception becomes PolicyUnknown and nothing is cached.
            if (error is CancellationException) throw error
            return Held(ClipboardHoldReason.PolicyUnknown)
        }
        if (!stillBound()) return Held(
            ClipboardHoldReason.SessionUnavailable
        )
        if (!response.isSuccessful) {
            // Examples: 401 gives SessionUnavailable, 404, 405 or 501 gives RelayDoesNotNegotiate,
            // and 500 gives PolicyUnknown.
            val failure = when (response.code()) {
                401 -> ClipboardHoldReason.SessionUnavailable
                in UNSUPPORTED_STATUS_CODES -> ClipboardHoldReason.RelayDoesNotNegotiate
                else -> ClipboardHoldReason.PolicyUnknown
            }
            return Held(failure)
        }
        // A successful response without a body is held as PolicyUnknown and not cached.
        val body = response.body()
            ?: return Held(ClipboardHoldReason.PolicyUnknown)
        // The entry's time is nowMs from before the request, so the 15 s count from when the
        // request started.
        session.policyCache = PolicyEntry(identity, body, nowMs)
        return ClipboardPolicyReady(body)
    }
}

/**
 * The account clipboard key: the relay's E2E policy, the account key of the policy's version
 * (stored locally, or opened from the envelope the relay holds for this device's key pair), and
 * opening received clipboard events with it.
 */
class ClipboardE2eRepository(
    val api: PritaBexApi,
    val tokenStore: SessionStore,
    val deviceKeyStore: DeviceKeyStore,
) {
    /** The last policy read, reused by ClipboardPolicyFetcher for 15 s. */
    @Volatile
    var policyCache: PolicyEntry? = null

    /**
     * Binds the fetch to the identity by comparing it with the token store's current identity on
     * every stillBound check.
     */
    suspend fun fetchPolicy(identity: ClipboardSessionIdentity): ClipboardE2ePolicyResult =
        ClipboardPolicyFetcher.fetchPolicy(
            identity,
            this,
            System.currentTimeMillis(),
            { tokenStore.isCurrentIdentity(identity) },
        ) { api.getClipboardE2ePolicy() }

    /**
     * The key to seal a new publish with, or why publishing is held. A context without a key
     * means the account key is not on this device yet.
     */
    suspend fun resolvePublishKey(): ClipboardCryptoPreparation {
        val identity = tokenStore.getIdentity()
            ?: return ClipboardCryptoPreparation(null, ClipboardHoldReason.SessionUnavailable)
        // Checks run in a fixed order: session, policy, encryption enabled, all devices support,
        // then key. The first failing check sets the hold reason.
        val policy = when (val result = fetchPolicy(identity)) {
            is ClipboardPolicyReady -> result.policy
            is Held -> return ClipboardCryptoPreparation(null, result.reason)
        }
        if (!policy.clipboardE2eEnabled) {
            return ClipboardCryptoPreparation(null, ClipboardHoldReason.EncryptionDisabled)
        }
        if (!policy.allDevicesSupport) {
            return ClipboardCryptoPreparation(null, ClipboardHoldReason.FleetNotReady)
        }
        // loadAccountKey can wait on the network, so the identity is checked again before a
        // context is built.
        val key = loadAccountKey(identity, policy.keyVersion)
        if (!tokenStore.isCurrentIdentity(identity)) {
            return ClipboardCryptoPreparation(null, ClipboardHoldReason.SessionUnavailable)
        }
        val context = ClipboardCryptoSession(identity, identity.accountId, policy.keyVersion, key, true)
        // A context is returned even without a key; in that case AccountKeyUnavailable tells the
        // caller the key has not arrived yet.
        return ClipboardCryptoPreparation(context, if (key == null) ClipboardHoldReason.AccountKeyUnavailable else null)
    }

    /** The current key context for opening received events, or null without a policy. */
    suspend fun currentKeyContext(): ClipboardCryptoSession? {
        val identity = tokenStore.getIdentity() ?: return null
        // Any Held result gives null here. A disabled policy or a fleet that is not ready still
        // yields a context, unlike resolvePublishKey.
        val policy = (fetchPolicy(identity) as? ClipboardPolicyReady)?.policy ?: return null
        val key = loadAccountKey(identity, policy.keyVersion)
        if (!tokenStore.isCurrentIdentity(identity)) return null
        return ClipboardCryptoSession(identity, identity.accountId, policy.keyVersion, key, policy.clipboardE2eEnabled)
    }

    /**
     * The 32-byte account key of [keyVersion]: the stored one of this account, else the envelope
     * sealed to this device, which is stored and acknowledged once opened. On 204 (no envelope yet)
     * the device key is published so another device or the relay can seal one.
     */
    suspend fun loadAccountKey(identity: ClipboardSessionIdentity, keyVersion: Int): ByteArray? {
        // Versions of zero or below give null without touching storage or the network.
        if (keyVersion <= 0) return null
        storedAccountKey(identity, keyVersion)?.let { return it }
        // Only IOException gives null here; any other exception from the call propagates.
        val response = try {
            api.getAccountKeyEnvelope(keyVersion)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return null
        }
        if (!tokenStore.isCurrentIdentity(identity)) return null
        // Retrofit treats 204 as successful, so it is tested on its own. Any error body is closed
        // before returning.
        if (!response.isSuccessful || response.code() == 204) {
            response.errorBody()?.close()
            if (response.code() == 204) {
                try {
                    val publicKey = deviceKeyStore.getDevicePublicKey()
                    // Publishing the device key is attempted only when one exists, and its
                    // failures are ignored, except cancellation.
                    if (publicKey.isNotBlank()) api.publishDeviceE2eKey(DeviceE2eKeyRequest(publicKey, true, true))
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
            return null
        }
        val envelope = response.body() ?: return null
        val key = try {
            // Opened with this device's private key and bound to the account id, the envelope's
            // key version, the device id and the label.
            TransferUtils.decryptFolderKeyEnvelope(
                envelope.ephemeralPublicKey,
                envelope.ciphertext,
                envelope.nonce,
                deviceKeyStore.getOrCreateDeviceKeyPair().second,
                identity.accountId,
                envelope.keyVersion,
                identity.deviceId,
                "samplebrand-account-key-e2e-v1",
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return null
        }
        // A key that is not 32 bytes, or an envelope for another version than the one asked for,
        // is discarded and not stored.
        if (key.size != 32 || envelope.keyVersion != keyVersion) return null
        // Written only while the identity is still current. Setting the owner to this account
        // makes keys stored for a previous owner unreadable through storedAccountKey. An exception
        // counts as not stored.
        val stored = runCatching {
            tokenStore.runIfIdentity(identity) {
                tokenStore.getPrefs().edit()
                    .putString("account_key_v$keyVersion", Base64.getEncoder().encodeToString(key))
                    .putString("account_key_owner", identity.accountId)
                    .putBoolean(tokenStore.accountKeyPrefKey(identity.accountId), true)
                    .commit()
            }
        }.getOrDefault(false)
        // The key is returned even when storing failed; it is only acknowledged after being stored
        // with a fingerprint.
        if (stored && envelope.envelopeFingerprint.isNotBlank()) {
            try {
                api.ackAccountKeyEnvelope(
                    AccountKeyEnvelopeAckRequest(
                        keyVersion,
                        envelope.envelopeFingerprint,
                        envelope.recipientPublicKeyFingerprint,
                        envelope.recipientPublicKeyRevision,
                    )
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Acknowledging is best-effort; the key is used either way.
            }
        }
        return key
    }

    fun storedAccountKey(identity: ClipboardSessionIdentity, keyVersion: Int): ByteArray? {
        // Keys are ignored unless the stored owner matches this account.
        if (tokenStore.getPrefs().getString("account_key_owner", null) != identity.accountId) return null
        val encoded = tokenStore.getAccountKey(keyVersion)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Bad Base64 or a length other than 32 gives null.
        return runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()?.takeIf { it.size == 32 }
    }

    /**
     * The context's key, which may be null, serves the current version; older versions fall back
     * to stored keys.
     */
    private fun keyFor(event: ClipboardRecentEvent, keyContext: ClipboardCryptoSession): ByteArray? =
        if (event.keyVersion == keyContext.keyVersion) {
            keyContext.accountKey
        } else {
            storedAccountKey(keyContext.identity, event.keyVersion)
        }

    /**
     * Opens an encrypted event: text/plain carries the sealed text in text and an optional sealed
     * rich part in payloadBase64, image/png the sealed image in payloadBase64. The opened event is
     * no longer encrypted: the history treats (and refuses to copy) encrypted items as locked.
     */
    private fun open(event: ClipboardRecentEvent, key: ByteArray, accountId: String): ClipboardRecentEvent {
        // A missing client id or origin throws, and both callers turn that into a failed open.
        val eventId = event.clientEventId ?: throw IllegalStateException("Encrypted clipboard event without client id")
        // These defaults are bound into the opening metadata, so they must match what the sender
        // sealed with.
        val contentType = event.contentType ?: "text/plain"
        val platform = event.originPlatform ?: "android"
        val origin = event.originDeviceId ?: throw IllegalStateException("Encrypted clipboard event without origin")
        fun openPart(encoded: String, purpose: String): ByteArray =
            ClipboardEnvelope.openClipboardWithMetadata(
                Base64.getDecoder().decode(encoded), key, accountId, eventId, contentType, platform, origin, purpose,
            )
        return if (contentType == "image/png") {
            val sealed = event.payloadBase64 ?: throw IllegalStateException("Encrypted image without payload")
            // The opened image bytes are encoded back to Base64 in place of the sealed payload.
            event.copy(payloadBase64 = Base64.getEncoder().encodeToString(openPart(sealed, "account-clipboard-sync-v1")), encrypted = false)
        } else {
            val sealed = event.text ?: throw IllegalStateException("Encrypted text without body")
            val text = String(openPart(sealed, "account-clipboard-sync-v1"), Charsets.UTF_8)
            // The rich part is opened under its own purpose string, so a text seal cannot be
            // opened as a rich part, or the other way round.
            val rich = event.payloadBase64?.let { String(openPart(it, "account-clipboard-rich-v1"), Charsets.UTF_8) }
            val html = rich?.let { RichClipboardCodec.decodePayload(it)?.html }
            // textLength counts UTF-16 chars of the opened text.
            event.copy(
                text = text,
                payloadBase64 = rich,
                textLength = text.length,
                sanitizedHtml = html,
                richFormatExpected = rich != null,
                encrypted = false,
            )
        }
    }

    /** A history event opened with the account key; one that cannot be opened loses its content. */
    fun decryptRecentEvent(event: ClipboardRecentEvent, keyContext: ClipboardCryptoSession): ClipboardRecentEvent {
        if (!event.encrypted) return event
        // Without a key the content is cleared but the event stays marked encrypted.
        val key = keyFor(event, keyContext) ?: return event.copy(text = null, payloadBase64 = null)
        return try {
            open(event, key, keyContext.accountId)
        } catch (e: Exception) {
            event.copy(text = null, payloadBase64 = null)
        }
    }

    /**
     * Unencrypted events pass through as Decrypted; a missing key gives KeyNotHeld and a failed
     * open gives Invalid, both with the event unchanged.
     */
    fun decryptLatest(event: ClipboardLatestResponse, keyContext: ClipboardCryptoSession): ClipboardLatestDecryptResult {
        if (!event.encrypted) return ClipboardLatestDecryptResult(event, ClipboardDecryptDisposition.Decrypted)
        val key = keyFor(event, keyContext)
            ?: return ClipboardLatestDecryptResult(event, ClipboardDecryptDisposition.KeyNotHeld)
        return try {
            ClipboardLatestDecryptResult(open(event, key, keyContext.accountId), ClipboardDecryptDisposition.Decrypted)
        } catch (e: Exception) {
            ClipboardLatestDecryptResult(event, ClipboardDecryptDisposition.Invalid)
        }
    }
}
