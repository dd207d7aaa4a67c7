package com.pritabex.app.data.repository

import com.google.gson.JsonParser
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustLevel
import com.pritabex.app.data.clipboard.ContactTrustScope
import com.pritabex.app.data.clipboard.ContactTrustStatus
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import contacts.ContactClipboardKeySetStore
import app.clipboard.ContactTrustStore
import retrofit2.Response
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore as SessionIdentityProvider
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Provider

class AccountSessionRepository(
    private val api: PritaBexApi,
    private val tokenStore: SessionIdentityProvider,
    private val custody: ContactClipboardKeySetStore,
    private val trustStore: ContactTrustStore,
    private val deviceKeyStore: Provider<*>,
    private val ownFileApproval: Provider<*>
) {
    private val latestSessions = mutableMapOf<String, Long>()
    private val cachedState = AtomicReference<Any?>(null)
    private val syncing = AtomicBoolean(false)
    private val lastError = AtomicReference<SyncFailure?>(null)
    private val auditLogger = ShareImportLock()

    init {
        // Cached key-set state belongs to the session it was loaded for.
        tokenStore.addListener { cachedState.set(null) }
    }

    private val lock = Any()
    private val pendingRequests = mutableMapOf<String, Any>()

    companion object {
        // Unit separator keeps the parts of the key apart.
        fun buildCacheKey(relayGeneration: String, identity: ClipboardSessionIdentity): String =
            "$relayGeneration\u001f${identity.accountId}\u001f${identity.deviceId}"

        fun toTrustState(
            scope: ContactTrustScope, localKeySet: ContactClipboardLocalKeySet, publicKeySet: ContactClipboardPublicKeySet,
            peerKeySet: ContactClipboardPublicKeySet, pinnedAtMs: Long, verification: ContactTrustStatus, trustLevel: ContactTrustLevel
        ): ContactClipboardSecuritySnapshot {
            val securityState = when (verification) {
                ContactTrustStatus.TOFU -> {
                    // TOFU is reported as Verified only when the trust level is Verified as well.
                    // BROKEN and UNAVAILABLE both map to Unavailable.
                    if (trustLevel == ContactTrustLevel.Verified) ContactClipboardSecurityState.Verified else ContactClipboardSecurityState.Tofu
                }
                ContactTrustStatus.KEY_CHANGED -> ContactClipboardSecurityState.Changed
                ContactTrustStatus.BROKEN, ContactTrustStatus.UNAVAILABLE -> ContactClipboardSecurityState.Unavailable
            }
            return ContactClipboardSecuritySnapshot(securityState, scope, localKeySet, publicKeySet, peerKeySet, pinnedAtMs)
        }

        fun mapErrorResponse(response: Response<*>): SyncFailure {
            return when (val status = response.code()) {
                409 -> {
                    // Only error bodies of at most 1024 bytes are parsed.
                    val fromCode = runCatching {
                        // request(1025) buffers at most one byte past the limit, so a body of 1025
                        // bytes or more yields null and is never parsed; the code then falls back
                        // to "state_conflict".
                        response.errorBody()?.use { val source = it.source(); source.request(1025L); source.buffer.size.takeIf { it <= 1024L }?.let { source.buffer.readUtf8() } }
                    }.getOrNull()?.let { bodyStr ->
                        runCatching { JsonParser.parseString(bodyStr).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull()
                    }
                    val code = fromCode?.get("code")?.takeIf { it.isJsonPrimitive }?.asString?.takeUnless { it.isBlank() }
                    // quarantineEndsAtUtc wins over orphanRekeyAvailableAtUtc; blank or
                    // non-primitive values count as absent.
                    val notBeforeUtc = fromCode?.get("quarantineEndsAtUtc")?.takeIf { it.isJsonPrimitive }?.asString?.takeUnless { it.isBlank() }
                        ?: fromCode?.get("orphanRekeyAvailableAtUtc")?.takeIf { it.isJsonPrimitive }?.asString?.takeUnless { it.isBlank() }
                    val keyResetConflictCodes = setOf(
                        "state_conflict",
                        "keyset_conflict",
                        "rekey_required",
                        "orphan_rekey_cooldown",
                        "contact_keys_quarantined",
                        "contact_key_reset_requires_holder",
                        "contact_clipboard_device_approval_required",
                        "contact_clipboard_device_key_needs_approval",
                        "contact_clipboard_device_key_proof_required"
                    )
                    SyncFailure(
                        code = code?.takeIf { it in keyResetConflictCodes } ?: "state_conflict",
                        retryNotBeforeUtc = notBeforeUtc,
                        retryable = false
                    )
                }
                else -> {
                    val code = when (status) {
                        401 -> "unauthorized"
                        404 -> "not_found"
                        413 -> "payload_too_large"
                        429 -> "rate_limited"
                        503 -> "temporarily_unavailable"
                        else -> "http_${status}"
                    }
                    // Retryability is decided by status alone. For example, 500 gets code
                    // "http_500" but is retryable, while 404 is not.
                    SyncFailure(code, null, response.code() in setOf(408, 429, 500, 502, 503, 504))
                }
            }
        }

        fun toPutRequest(response: ContactClipboardKeySetResponse, publicKeys: ContactClipboardPublicKeySet): ContactClipboardKeySetPutRequest {
            val relayDomain = publicKeys.relayDomain
            val participantId = publicKeys.participantId
            val keySetId = publicKeys.keySetId
            // Keys and signature are sent as URL-safe Base64 without padding.
            val receivePublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeys.receivePublicKey)
            val signingPublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeys.signingPublicKey)
            val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeys.selfSignature)
            val directoryRevision = response.directoryRevision
            val grantEpoch = response.grantEpoch
            // directoryRevision and grantEpoch are copied from the last server response, not from
            // the local key set.
            return ContactClipboardKeySetPutRequest(relayDomain, participantId, keySetId, receivePublicKey, signingPublicKey, signature, directoryRevision, grantEpoch, true, true, true)
        }

        fun generateKeySet(relayDomain: String, participantId: String): ContactClipboardLocalKeySet {
            // Receive and signing keys are two independent P-256 key pairs, never one pair reused.
            val gen = KeyPairGenerator.getInstance("EC"); gen.initialize(ECGenParameterSpec("secp256r1")); val receiveKeys = gen.generateKeyPair()
            val gen2 = KeyPairGenerator.getInstance("EC"); gen2.initialize(ECGenParameterSpec("secp256r1")); val signingKeys = gen2.generateKeyPair()
            // Lowercasing with Locale.ROOT keeps the key-set id the same whatever the device
            // locale.
            val uuid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            val keySet = ContactClipboardPublicKeySet.create(relayDomain, participantId, uuid, receiveKeys, signingKeys)
            val keySet2 = ContactClipboardLocalKeySet(keySet, receiveKeys.private.encoded, signingKeys.private.encoded)
            keySet2.validatePrivateKeyBinding()
            return keySet2
        }
    }

    suspend fun refreshKeySets(): Any? = syncKeySets(true, 100)

    suspend fun applyKeySetChange(change: KeySetChange): Any? {
        tokenStore.prepare(change.session)
        // The change only applies while it is still the current one for its session.
        if (currentKeySetChange(change.session) != change) {
            return SyncFailure("state_conflict", null, false)
        }
        return if (change.isRekey) {
            publishRekey(change.session, change)
        } else {
            publishInitial(change.session, change)
        }
    }

    suspend fun <T> authorizedCall(block: suspend () -> Response<T>): Any {
        // The session is captured before the call so the response can be checked against it
        // afterwards.
        val session = tokenStore.currentSession()
            ?: return SyncFailure("session_unavailable", null, false)
        val response = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SyncFailure("network_unavailable", null, true)
        }
        // A response for a session that has since been replaced is discarded.
        if (!tokenStore.isCurrent(session)) {
            return SyncFailure("session_changed", null, false)
        }
        // A successful status with a null body, such as 204, falls through to mapErrorResponse and
        // comes back as "http_204", not retryable.
        if (response.isSuccessful && response.body() != null) {
            return SyncSuccess(response.body()!!)
        }
        return mapErrorResponse(response)
    }
}
