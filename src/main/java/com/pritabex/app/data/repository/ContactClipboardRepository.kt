/*
 * Acknowledges to the server that a contact clipboard offer was applied on this device, using a
 * local apply journal so the acknowledgement survives a failed attempt. applyEntry wraps
 * acknowledgeApplied, which takes an Applied journal entry through these steps in order: sign a
 * receipt, store it in the journal, check the session, post the copied request, check the session
 * again, then advance the entry to Acked and delete it. When the entry is Applied, each failure
 * after that check comes back as a SendSuccess whose receipt marks the acknowledgement pending, so
 * the caller can retry later. Other methods list offers by their journal state, probe envelope v2
 * support, and resolve contact trust through AccountSessionRepository.
 */
package com.pritabex.app.data.repository

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.ContactClipboardApplyState
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.model.ContactClipboardCopiedRequest
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import app.clipboard.ContactClipboardApplyJournalRepository
import app.clipboard.ContactClipboardCompletion
import app.clipboard.ContactClipboardJournalStatus
import app.clipboard.EncryptedHistoryStore
import app.clipboard.ReferenceHolder
import app.clipboard.CryptoHelpers
import retrofit2.Response
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard3.SessionMismatchException as SessionChangedException
import app.clipboard3.SessionStore
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class ContactClipboardRepository internal constructor(
    internal val api: PritaBexApi,
    internal val tokenStore: SessionStore,
    internal val security: AccountSessionRepository,
    internal val journal: ContactClipboardApplyJournalRepository,
    internal val receiptStore: EncryptedHistoryStore?,
) {
    internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    internal val shutdown = AtomicBoolean(false)

    internal companion object {
        // isEnvelopeV2Supported treats these statuses as transient and answers null (unknown)
        // rather than false.
        internal val retryableStatusCodes = setOf(408, 429, 500, 502, 503, 504)
        // Server conflict codes that mapHttpFailure passes through on a 409; any other code in a
        // 409 body becomes "state_conflict".
        private val conflictCodes = setOf(
            "envelope_v2_unsupported",
            "pending_limit",
            "already_claimed",
            "rekey_required",
            "operation_conflict",
            "state_conflict",
            "shared_delivery_only",
            "contact_clipboard_device_approval_required",
            "contact_clipboard_device_key_needs_approval",
            "contact_clipboard_device_key_proof_required",
        )
    }

    /**
     * Same as applyEntry with localCopyJustApplied forced to true, so when a holder is given both
     * completion bits can be set on it.
     */
    internal suspend fun applyWithForce(
        identity: DeviceIdentity,
        entry: ContactClipboardApplyJournalEntry,
        response: ContactClipboardOfferResponse,
        set: ContactClipboardLocalKeySet,
        messagesUrl: String,
        holder: ReferenceHolder?,
    ): RepositoryHandle = applyEntry(identity, entry, response, set, messagesUrl, localCopyJustApplied = true, holder)

    /**
     * Session changes and cancellation propagate; any other exception becomes a pending receipt
     * with "journal_unavailable" and retry available, so no other exception reaches the caller.
     */
    suspend fun applyEntry(
        identity: DeviceIdentity,
        entry: ContactClipboardApplyJournalEntry,
        response: ContactClipboardOfferResponse,
        set: ContactClipboardLocalKeySet,
        messagesUrl: String = "",
        localCopyJustApplied: Boolean = false,
        holder: ReferenceHolder? = null,
    ): RepositoryHandle {
        return try {
            acknowledgeApplied(identity, entry, response, set, messagesUrl, localCopyJustApplied, holder)
        } catch (e: SessionChangedException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SendSuccess(
                ContactClipboardApplyReceipt(
                    offer = response,
                    sourceDisplayLabel = messagesUrl,
                    appliedFormat = entry.appliedFormat ?: response.format,
                    acknowledgementPending = true,
                    acknowledgementFailureCode = "journal_unavailable",
                    localCopyJustApplied = localCopyJustApplied,
                    acknowledgementRetryAvailable = true,
                ),
            )
        }
    }

    /**
     * The signature and time are written to the journal before the network call, so a later retry
     * of the same entry reuses them and sends an identical receipt.
     */
    suspend fun acknowledgeApplied(
        identity: DeviceIdentity,
        entry: ContactClipboardApplyJournalEntry,
        response: ContactClipboardOfferResponse,
        set: ContactClipboardLocalKeySet,
        messagesUrl: String,
        localCopyJustApplied: Boolean,
        holder: ReferenceHolder?,
    ): RepositoryHandle {
        // Only an Applied entry may be acknowledged; any other state is a hard, non-retryable
        // failure instead of a pending receipt.
        if (entry.state != ContactClipboardApplyState.Applied) {
            return FailureResult(code = "apply_not_committed", retryable = false)
        }
        var current = entry
        val format = entry.appliedFormat ?: response.format
        // Without a claim token the result uses "claim_token_missing", the one code for which
        // failureResult turns retry off.
        val claimToken = current.claimToken
            ?: return failureResult(response, messagesUrl, format, localCopyJustApplied, "claim_token_missing")
        // A time stored by an earlier attempt is reused so the sent time matches the one already
        // journalled and signed.
        val appliedAtUnixMs = current.receiptAppliedAtUnixMs ?: System.currentTimeMillis()
        // A journalled signature is reused; otherwise a new one is made. A digest or key-set hash
        // that does not decode to exactly 32 bytes throws here and ends as "receipt_unavailable".
        val receiptSignature = current.receiptSignature ?: try {
            signApplyReceipt(
                response.relayDomain,
                response.offerId,
                decodeFixedLength(32, response.envelopeDigest),
                response.senderParticipantId,
                response.recipientParticipantId,
                decodeFixedLength(32, response.recipientKeySetHash),
                current.applyAttemptId,
                appliedAtUnixMs,
                format,
                set,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return failureResult(response, messagesUrl, format, localCopyJustApplied, "receipt_unavailable")
        }

        try {
            // Only a newly signed receipt is written, passing the revision read with the entry;
            // the write must still yield an Applied entry, and the returned entry replaces current
            // so later journal calls use its revision.
            if (current.receiptSignature == null) {
                val keySetHash = decodeFixedLength(32, response.recipientKeySetHash)
                val written = journal.update(journalKeyOf(current), current.revision) {
                    it.withReceipt(receiptSignature, appliedAtUnixMs, keySetHash, set.publicKeySet.signingPublicKey, format)
                }
                current = written.entryForState(ContactClipboardApplyState.Applied)
                    ?: return failureResult(response, messagesUrl, format, localCopyJustApplied, "journal_unavailable")
            }
            // The session must still belong to the same identity before sending; a change maps to
            // "session_changed" rather than propagating.
            tokenStore.requireIdentity(identity)
        } catch (e: SessionChangedException) {
            return failureResult(response, messagesUrl, format, localCopyJustApplied, "session_changed")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return failureResult(response, messagesUrl, format, localCopyJustApplied, "journal_unavailable")
        }

        if (holder != null && localCopyJustApplied) {
            // Sets bit 11 on the shared completion once the receipt is stored, before the network
            // call.
            markCompletion(holder, 11)
        }

        // Claim token and signature are sent as URL-safe base64 without padding; the format is
        // sent only when it differs from the offer's, otherwise null.
        val copiedResponse = try {
            api.markContactClipboardCopied(
                response.offerId,
                ContactClipboardCopiedRequest(
                    current.applyAttemptId,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(claimToken),
                    appliedAtUnixMs,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(receiptSignature),
                    format.takeIf { it != response.format },
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A transport failure leaves the journalled receipt in place, so a retry can send the
            // same receipt again.
            return failureResult(response, messagesUrl, format, localCopyJustApplied, "network_unavailable")
        }

        try {
            // Checked again after the call because the session may have changed while the request
            // was in flight; the server's answer is then not used.
            tokenStore.requireIdentity(identity)
        } catch (e: SessionChangedException) {
            return failureResult(response, messagesUrl, format, localCopyJustApplied, "session_changed")
        }

        // A non-2xx status or an empty body is mapped to a code first, since mapHttpFailure reads
        // the error body before it is closed.
        if (!copiedResponse.isSuccessful || copiedResponse.body() == null) {
            val code = copiedResponse.mapHttpFailure()
            copiedResponse.errorBody()?.close()
            return failureResult(response, messagesUrl, format, localCopyJustApplied, code)
        }

        if (holder != null && localCopyJustApplied) {
            // Sets bit 7 once the server has accepted the receipt.
            markCompletion(holder, 7)
        }

        try {
            // The new time never goes below the entry's last update, so a clock set back does not
            // move it backwards: updatedAt 5000 with a clock of 4000 gives 5000.
            val updated = journal.advance(
                journalKeyOf(current),
                current.revision,
                ContactClipboardApplyState.Acked,
                maxOf(current.updatedAtUnixMs, System.currentTimeMillis()),
            )
            if (updated.entryForState(ContactClipboardApplyState.Acked) == null) {
                return failureResult(response, messagesUrl, format, localCopyJustApplied, "journal_unavailable")
            }
            // The acknowledged entry is no longer needed; a failed removal is ignored.
            runCatching { journal.delete(journalKeyOf(current)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return failureResult(response, messagesUrl, format, localCopyJustApplied, "journal_unavailable")
        }

        // The returned offer is the server's copy from the response body, not the offer passed in.
        return SendSuccess(
            ContactClipboardApplyReceipt(
                offer = copiedResponse.body()!!,
                sourceDisplayLabel = messagesUrl,
                appliedFormat = format,
                localCopyJustApplied = localCopyJustApplied,
            ),
        )
    }

    /**
     * Returns ids whose journal entry is Ready, Applied and holds the same 32-byte envelope
     * digest, so an entry for the same offer id but a different envelope is not counted. V2
     * envelopes, offers with no entry and undecodable digests are skipped.
     */
    suspend fun collectAppliedOfferIds(responses: List<ContactClipboardOfferResponse>): Set<String> {
        return responses.mapNotNull { response ->
            if (response.isEnvelopeV2) {
                return@mapNotNull null
            }
            val result = journal.find(response.offerKey())
            val entry = result.entry ?: return@mapNotNull null
            val digest = runCatching { decodeFixedLength(32, response.envelopeDigest) }.getOrNull()
                ?: return@mapNotNull null
            response.offerId.takeIf {
                result.status == ContactClipboardJournalStatus.Ready &&
                    entry.state == ContactClipboardApplyState.Applied &&
                    entry.envelopeDigest?.contentEquals(digest) == true
            }
        }.toSet()
    }

    /**
     * Same matching as collectAppliedOfferIds, but selects entries in the WriteStarted state.
     */
    suspend fun collectWriteStartedOfferIds(responses: List<ContactClipboardOfferResponse>): Set<String> {
        return responses.mapNotNull { response ->
            if (response.isEnvelopeV2) {
                return@mapNotNull null
            }
            val result = journal.find(response.offerKey())
            val entry = result.entry ?: return@mapNotNull null
            val digest = runCatching { decodeFixedLength(32, response.envelopeDigest) }.getOrNull()
                ?: return@mapNotNull null
            response.offerId.takeIf {
                result.status == ContactClipboardJournalStatus.Ready &&
                    entry.state == ContactClipboardApplyState.WriteStarted &&
                    entry.envelopeDigest?.contentEquals(digest) == true
            }
        }.toSet()
    }

    /**
     * Answers true or false when known and null when unknown. A transport error gives null; a
     * changed session throws after closing the error body; a success gives true only when the body
     * says supported; for example 503 gives null and 404 gives false.
     */
    suspend fun isEnvelopeV2Supported(messagesUrl: String, identity: DeviceIdentity): Boolean? {
        val response = try {
            api.getContactClipboardEnvelopeV2Support(messagesUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        if (!tokenStore.isCurrentIdentity(identity)) {
            if (!response.isSuccessful) {
                response.errorBody()?.close()
            }
            throw SessionChangedException()
        }
        if (response.isSuccessful) {
            return response.body()?.supported == true
        }
        val retryable = response.code() in retryableStatusCodes
        response.errorBody()?.close()
        return if (retryable) null else false
    }

    /**
     * Throws IllegalStateException for any state other than Applied; otherwise returns the same
     * entry.
     */
    internal fun requireApplied(entry: ContactClipboardApplyJournalEntry): ContactClipboardApplyJournalEntry {
        if (entry.state != ContactClipboardApplyState.Applied) {
            throw IllegalStateException("contact clipboard journal entry is not committed")
        }
        return entry
    }

    /**
     * Syncs the key set first and stops on its failure. A FirstUse contact then goes through
     * checkTrust and a Changed one through computeSecurityState; any other state, Unavailable
     * included, is returned as it is.
     */
    suspend fun resolveOfferState(messagesUrl: String): RepositoryHandle {
        val state = security.syncKeySet()
        if (state is SyncFailure) {
            return FailureResult(code = state.code, retryable = state.retryable)
        }
        return when (val trust = security.getContactTrust(messagesUrl)) {
            is SyncFailure -> FailureResult(code = trust.code, retryable = trust.retryable)
            is ContactClipboardSecurityOperation.Success -> when ((trust.value as ContactClipboardSecuritySnapshot).state) {
                ContactSecurityState.FirstUse -> security.checkTrust(trust.value as ContactClipboardSecuritySnapshot).toResult()
                ContactSecurityState.Changed -> security.computeSecurityState(trust.value as ContactClipboardSecuritySnapshot, true, false).toResult()
                else -> SendSuccess(trust.value)
            }
        }
    }

    /**
     * Unlike resolveOfferState, does no key-set sync, fails Unavailable, and refuses FirstUse or
     * Changed when interaction is not allowed.
     */
    internal suspend fun ensureTrusted(
        messagesUrl: String,
        allowTrustInteraction: Boolean,
    ): ContactClipboardSecurityOperation<ContactClipboardSecuritySnapshot> {
        val initial = security.getContactTrust(messagesUrl)
        if (initial is SyncFailure) {
            return initial
        }
        // The cast relies on a non-failure result being Success carrying a snapshot.
        var snapshot = (initial as ContactClipboardSecurityOperation.Success<ContactClipboardSecuritySnapshot>).value
        when (snapshot.state) {
            // The states that need user interaction fail with "trust_required" unless interaction
            // is allowed. Tofu and Verified pass through with the snapshot unchanged.
            ContactSecurityState.FirstUse -> {
                if (!allowTrustInteraction) {
                    return SyncFailure("trust_required", null, false)
                }
                snapshot = when (val checked = security.checkTrust(snapshot)) {
                    is SyncFailure -> return checked
                    is ContactClipboardSecurityOperation.Success<*> -> checked.value as ContactClipboardSecuritySnapshot
                }
            }
            ContactSecurityState.Tofu, ContactSecurityState.Verified -> Unit
            ContactSecurityState.Changed -> {
                if (!allowTrustInteraction) {
                    return SyncFailure("trust_required", null, false)
                }
                snapshot = when (val computed = security.computeSecurityState(snapshot, true, false)) {
                    is SyncFailure -> return computed
                    is ContactClipboardSecurityOperation.Success<*> -> computed.value as ContactClipboardSecuritySnapshot
                }
            }
            // Unavailable always fails with "trust_unavailable", not retryable, whatever
            // allowTrustInteraction is.
            ContactSecurityState.Unavailable -> return SyncFailure("trust_unavailable", null, false)
        }
        return ContactClipboardSecurityOperation.Success(snapshot)
    }

    /**
     * Reports an acknowledgement failure inside a SendSuccess whose receipt marks the
     * acknowledgement pending with the given code; retry is offered for every code except
     * "claim_token_missing".
     */
    internal fun failureResult(
        response: ContactClipboardOfferResponse,
        messagesUrl: String,
        format: Int,
        localCopyJustApplied: Boolean,
        code: String,
    ): SendSuccess<ContactClipboardApplyReceipt> = SendSuccess(
        ContactClipboardApplyReceipt(
            offer = response,
            sourceDisplayLabel = messagesUrl,
            appliedFormat = format,
            acknowledgementPending = true,
            acknowledgementFailureCode = code,
            localCopyJustApplied = localCopyJustApplied,
            acknowledgementRetryAvailable = code != "claim_token_missing",
        ),
    )

    /**
     * A fixed form with "journal_unavailable", the local copy marked as just applied and retry
     * turned off.
     */
    internal fun journalUnavailable(
        response: ContactClipboardOfferResponse,
        messagesUrl: String,
        format: Int,
    ): SendSuccess<ContactClipboardApplyReceipt> = SendSuccess(
        ContactClipboardApplyReceipt(
            offer = response,
            sourceDisplayLabel = messagesUrl,
            appliedFormat = format,
            acknowledgementPending = true,
            acknowledgementFailureCode = "journal_unavailable",
            localCopyJustApplied = true,
            acknowledgementRetryAvailable = false,
        ),
    )

    internal fun securityFailure(
        code: String,
        retryable: Boolean,
    ): FailureResult = FailureResult(code = code, retryable = retryable)

    /**
     * Always non-retryable, unlike securityFailure, which takes the flag from the caller.
     */
    internal fun rejectedResult(code: String): FailureResult = FailureResult(code = code, retryable = false)

    /**
     * Compare-and-set loop: if another thread changes the value between get and compareAndSet, it
     * reads again and reapplies the bit, so concurrent updates are not lost. An empty reference
     * makes it a no-op, and the cast needs the holder to contain a ContactClipboardCompletion.
     */
    internal fun markCompletion(
        holder: ReferenceHolder,
        bit: Int,
    ) {
        while (true) {
            val current = holder.ref.get() ?: return
            val next = ContactClipboardCompletion.copyAcknowledged(current as ContactClipboardCompletion, bit)
            if (holder.ref.compareAndSet(current, next)) {
                return
            }
        }
    }

    internal fun offerKeyOf(offer: ContactClipboardOfferResponse): String = offer.offerKey()

    /**
     * Same layout as journalKeyOf, with the recipient as owner, so an offer finds its journal
     * entry: domain d, recipient p and offer o give "d|p|o".
     */
    private fun ContactClipboardOfferResponse.offerKey(): String =
        "${relayDomain}|${recipientParticipantId}|${offerId}"

    private fun ContactClipboardSecurityOperation<*>.toResult(): RepositoryHandle = when (this) {
        is ContactClipboardSecurityOperation.Success -> SendSuccess(value)
        is SyncFailure -> FailureResult(code = code, retryable = retryable)
    }

    /**
     * Turns a failed response into a short failure code; only a 409 reads the error body.
     */
    internal fun Response<*>.mapHttpFailure(): String {
        if (code() == 409) {
            // Only error bodies of at most 1 KiB are inspected for a conflict code.
            val errorCode = runCatching {
                val source = errorBody()
                val raw = source?.source()?.let { buffered ->
                    buffered.request(1025)
                    buffered.buffer.size.takeIf { it <= 1024L }?.let { buffered.buffer.clone().readUtf8() }
                }
                // The body must be a JSON object whose "code" is a non-blank primitive listed in
                // conflictCodes; a parse error is caught by runCatching and also falls back to
                // "state_conflict".
                raw?.let { JsonParser.parseString(it) }
                    ?.takeIf { it.isJsonObject }
                    ?.asJsonObject
                    ?.get("code")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.takeIf { it.isNotBlank() }
            }.getOrNull()
                ?.takeIf { it in conflictCodes }
            if (errorCode != null) {
                return errorCode
            }

            return "state_conflict"
        }
        // Unnamed statuses keep their number, for example 418 gives "http_418".
        return when (code()) {
            401 -> "unauthorized"
            404 -> "not_found"
            410 -> "offer_expired"
            413 -> "payload_too_large"
            429 -> "rate_limited"
            503 -> "temporarily_unavailable"
            else -> "http_${code()}"
        }
    }


    /**
     * Used for the envelope digest and the recipient key-set hash, both required to be 32 bytes.
     */
    private fun decodeFixedLength(size: Int, value: String): ByteArray = CryptoHelpers.decodeBase64UrlFixed(size, value)

    /**
     * Signs the apply receipt with this device's contact signing key over the offer, both
     * participants, the recipient key-set hash, the attempt, the time and the applied format.
     */
    private fun signApplyReceipt(
        relayDomain: String,
        offerId: String,
        envelopeDigest: ByteArray,
        senderParticipantId: String,
        recipientParticipantId: String,
        recipientKeySetHash: ByteArray,
        applyAttemptId: String,
        appliedAtUnixMs: Long,
        format: Int,
        set: ContactClipboardLocalKeySet,
    ): ByteArray = set.sign(
        CryptoHelpers.concatWithLabel(
            "pritabex-contact-clipboard-apply-receipt-v1",
            CryptoHelpers.encodeUtf8WithLength(relayDomain),
            CryptoHelpers.uuidToBytes(offerId),
            envelopeDigest,
            CryptoHelpers.uuidToBytes(senderParticipantId),
            CryptoHelpers.uuidToBytes(recipientParticipantId),
            recipientKeySetHash,
            CryptoHelpers.uuidToBytes(applyAttemptId),
            CryptoHelpers.uint64Bytes(appliedAtUnixMs),
            CryptoHelpers.uint32Bytes(format.toLong()),
        ),
    )
}

/** The apply journal's key of an entry: relay domain, owning (recipient) participant and offer. */
internal fun journalKeyOf(entry: ContactClipboardApplyJournalEntry): String =
    "${entry.relayDomain}|${entry.ownerParticipantId}|${entry.offerId}"
