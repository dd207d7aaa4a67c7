/*
 * Applies a contact's clipboard offer to the local clipboard as a suspend function object. It
 * rejects unsupported formats, syncs keys and confirms the sender is trusted, then looks up an
 * apply journal entry keyed by the offer, so a repeated run resumes from the recorded state
 * instead of redoing work. With no saved claim token it claims the offer from the server, checks
 * the returned offer field by field against the original, and stores the token in the journal. It
 * then downloads the ciphertext under a size cap, opens the sealed envelope, advances the journal
 * to Ready and writes the clipboard on the main thread. Exceptions become result values, except
 * cancellation, which is rethrown.
 */
package com.pritabex.app.data.repository

import android.content.ClipboardManager
import app.clipboard3.SessionMismatchException
import app.share.upload.ClipboardCodec
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.ContactClipboardApplyState
import com.pritabex.app.data.model.ContactClipboardClaimRequest
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import app.ui.files.ContactOfferHelpers
import app.clipboard.ContactClipboardOfferHeader
import app.clipboard.ContactClipboardSealedEnvelope
import app.clipboard.CryptoHelpers
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.clipboard.AppliedJournalEntry as ApplyCommitted
import app.clipboard.ContactClipboardApplyResult.MissingResult as ApplyCompleted
import app.clipboard.ContactClipboardApplyResult.Failure as ApplyFailure
import app.clipboard.ContactClipboardJournalStatus as ContactClipboardApplyJournalStatus
import app.clipboard.ManualTransferCrypto
import app.clipboard.ReferenceHolder
import app.clipboard.SecureStoreProvider
import java.util.Base64
import java.util.UUID

/**
 * Holds one offer and everything needed to apply it. force is passed to the trust check, and
 * savedValue goes to both the clipboard write action and the final apply step.
 */
class ContactClipboardOfferApplyLambda internal constructor(
    private val offer: ContactClipboardOfferResponse,
    private val repository: ContactClipboardRepository,
    private val force: Boolean,
    private val savedValue: ReferenceHolder,
    private val secureStore: SecureStoreProvider,
    private val clipboardManager: ClipboardManager,
) : suspend (CoroutineScope) -> Any {

    /**
     * Catch order matters: kotlinx CancellationException is itself an Exception, so it must be
     * rethrown before the generic branch. Otherwise a cancelled coroutine would be reported as
     * invalid_offer. Any other failure, such as a failed require in the helpers below, maps to
     * invalid_offer.
     */
    override suspend fun invoke(scope: CoroutineScope): Any {
        return try {
            run()
        } catch (error: SessionMismatchException) {
            repository.rejectedResult("session_changed")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            repository.rejectedResult("invalid_offer")
        }
    }

    private suspend fun run(): Any {
        if (offer.isEnvelopeV2) return repository.rejectedResult("shared_delivery_only")
        if (offer.format != 1 && offer.format != 2) {
            if (repository.shutdown.compareAndSet(false, true)) {
                io.sentry.Sentry.captureMessage("contact_clipboard_offer_upgrade_required")
            }
            return repository.rejectedResult("upgrade_required")
        }
        repository.shutdown.set(false)
        // This session is the reference that every later requireIdentity call compares against,
        // after each network or trust step.
        val session = repository.tokenStore.getIdentity() ?: return repository.rejectedResult("session_unavailable")
        val syncResult = repository.security.syncKeySet()
        if (syncResult is SyncFailure) return repository.securityFailure(syncResult.code, syncResult.retryable)
        // ensureTrusted yields either a failure with a code and retry flag, or a Success carrying
        // the contact snapshot with both key sets.
        val ensured = repository.ensureTrusted(offer.senderParticipantId, force)
        val contactSnapshot = when (ensured) {
            is SyncFailure -> return repository.securityFailure(ensured.code, ensured.retryable)
            is ContactClipboardSecurityOperation.Success -> ensured.value
        }
        repository.tokenStore.requireIdentity(session)
        val localKeySet = contactSnapshot.localKeySet ?: return repository.rejectedResult("local_key_unavailable")
        val remoteKeySet = contactSnapshot.remoteKeySet ?: return repository.rejectedResult("contact_keyset_missing")
        // The offer must run from the snapshot's remote participant to its local participant. An
        // offer addressed elsewhere is refused before any journal work.
        if (offer.recipientParticipantId != contactSnapshot.scope.localParticipantId ||
            offer.senderParticipantId != contactSnapshot.scope.remoteParticipantId
        ) {
            return repository.rejectedResult("offer_binding_invalid")
        }
        // Decoded to a fixed 32 bytes so it can be compared byte by byte with the digest stored in
        // the journal.
        val digest = CryptoHelpers.decodeBase64UrlFixed(32, offer.envelopeDigest)
        val load = repository.journal.find(repository.offerKeyOf(offer))
        var entry = load.entry
        if (load.status == ContactClipboardApplyJournalStatus.Unavailable) return repository.rejectedResult("journal_unavailable")
        // A first attempt records a Claimed entry with a fresh applyAttemptId, revision 1 and the
        // current time. The server echoes that attempt id on the claim.
        if (entry == null) {
            val created = repository.journal.create(
                ContactClipboardApplyJournalEntry(
                    offer.relayDomain,
                    offer.recipientParticipantId,
                    offer.offerId,
                    UUID.randomUUID().toString(),
                    digest,
                    ContactClipboardApplyState.Claimed,
                    1L,
                    System.currentTimeMillis(),
                ),
            )
            entry = created.entryForState(null) ?: return repository.rejectedResult("journal_unavailable")
        }
        // A stored digest that differs means the offer's envelope changed since this attempt
        // began.
        if (!digest.contentEquals(entry.envelopeDigest)) return repository.rejectedResult("offer_changed")
        // WriteStarted means an earlier clipboard write began but its outcome was never recorded,
        // so the write is not repeated.
        if (entry.state == ContactClipboardApplyState.WriteStarted) return repository.rejectedResult("apply_outcome_unknown")
        // Acked is final: the journal entry is removed and success is reported. The receipt uses
        // the recorded appliedFormat, or the offer's format when none was stored.
        if (entry.state == ContactClipboardApplyState.Acked) {
            repository.journal.delete(journalKeyOf(entry))
            return SendSuccess(
                ContactClipboardApplyReceipt(offer, "already applied", entry.appliedFormat ?: offer.format),
            )
        }
        // Already written locally, so only the finishing step runs, with no claim or download.
        if (entry.state == ContactClipboardApplyState.Applied) {
            return repository.applyEntry(
                session,
                repository.requireApplied(entry),
                offer,
                localKeySet,
            )
        }
        // A token saved by an earlier run skips the claim, and claimedOffer then stays the
        // original offer.
        var claimToken = entry.claimToken
        var claimedOffer = offer
        if (claimToken == null) {
            val response = try {
                // The claim carries the journal's attempt id plus the revision and digest the
                // client expects, binding it to this exact offer version.
                repository.api.claimContactClipboardOffer(
                    offer.offerId,
                    ContactClipboardClaimRequest(
                        applyAttemptId = entry.applyAttemptId,
                        expectedRevision = offer.revision,
                        expectedEnvelopeDigest = offer.envelopeDigest,
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return repository.securityFailure("network_unavailable", true)
            }
            repository.tokenStore.requireIdentity(session)
            val claim = response.body()
            // Status codes listed in retryableStatusCodes mark the failure as retryable. The error
            // body is closed so its connection is released.
            if (!response.isSuccessful || claim == null) {
                val code = with(repository) { response.mapHttpFailure() }
                response.errorBody()?.close()
                return repository.securityFailure(code, response.code() in ContactClipboardRepository.retryableStatusCodes)
            }
            // Identity fields differing means a different offer came back, reported as
            // offer_changed.
            if (claim.offer.offerId != offer.offerId ||
                claim.offer.relayDomain != offer.relayDomain ||
                claim.offer.envelopeDigest != offer.envelopeDigest ||
                claim.offer.senderParticipantId != offer.senderParticipantId ||
                claim.offer.recipientParticipantId != offer.recipientParticipantId
            ) {
                return repository.rejectedResult("offer_changed")
            }
            // Every header and key field must be unchanged, because these fields are later rebuilt
            // into the envelope that openOffer checks.
            if (claim.offer.senderKeySetHash != offer.senderKeySetHash ||
                claim.offer.recipientKeySetHash != offer.recipientKeySetHash ||
                claim.offer.createdAtUnixMs != offer.createdAtUnixMs ||
                claim.offer.expiresAtUnixMs != offer.expiresAtUnixMs ||
                claim.offer.format != offer.format ||
                claim.offer.bundleLength != offer.bundleLength ||
                claim.offer.ephemeralPublicKey != offer.ephemeralPublicKey ||
                claim.offer.contentNonce != offer.contentNonce ||
                claim.offer.contentDigest != offer.contentDigest ||
                claim.offer.wrapNonce != offer.wrapNonce ||
                claim.offer.wrappedKey != offer.wrappedKey ||
                claim.offer.senderSignature != offer.senderSignature ||
                claim.offer.ciphertextLength != offer.ciphertextLength
            ) {
                return repository.rejectedResult("claim_binding_invalid")
            }
            // The claim must echo this attempt id in both places and be in state claimed with no
            // receipt. Its revision must be strictly newer: for offer revision 4, a claim at 4
            // fails and 5 passes. Both deadlines must agree and still lie in the future.
            if (claim.applyAttemptId != entry.applyAttemptId ||
                claim.offer.claim?.applyAttemptId != entry.applyAttemptId ||
                claim.offer.state != "claimed" ||
                claim.offer.receipt != null ||
                claim.offer.revision <= offer.revision ||
                claim.claimDeadlineUnixMs != claim.offer.claim?.claimDeadlineUnixMs ||
                claim.claimDeadlineUnixMs <= System.currentTimeMillis()
            ) {
                return repository.rejectedResult("claim_binding_invalid")
            }
            // From here the claimed copy feeds the envelope and the final apply step.
            claimedOffer = claim.offer
            claimToken = CryptoHelpers.decodeBase64UrlFixed(32, claim.claimToken)
            val token = requireNotNull(claimToken)
            // The update passes the entry's current revision, and the returned entry replaces the
            // local one so later journal calls use its new revision.
            entry = repository.journal.update(
                journalKeyOf(entry),
                entry.revision,
            ) { it.withClaimToken(token) }.entryForState(null) ?: return repository.rejectedResult("journal_unavailable")
        }
        // The raw 32-byte token is sent back as unpadded base64url.
        val encodedToken = Base64.getUrlEncoder().withoutPadding().encodeToString(requireNotNull(claimToken))
        val downloadResponse = try {
            repository.api.downloadContactClipboardContent(
                offer.offerId,
                entry.applyAttemptId,
                encodedToken,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return repository.securityFailure("network_unavailable", true)
        }
        repository.tokenStore.requireIdentity(session)
        val content = downloadResponse.body()
        if (!downloadResponse.isSuccessful || content == null) {
            val code = with(repository) { downloadResponse.mapHttpFailure() }
            downloadResponse.errorBody()?.close()
            return repository.securityFailure(code, downloadResponse.code() in ContactClipboardRepository.retryableStatusCodes)
        }
        // Size cap for the downloaded payload depends on the offer format.
        val format = claimedOffer.format
        // For formats other than 3 the cap is 1048576 + 12800 = 1061376 bytes; for format 3 it is
        // 8388608 + 512 = 8389120.
        val hardLimit = Math.addExact(
            if (format == 3) 8388608 else 1048576,
            if (format == 3) 512 else 12800,
        )
        // use closes the body stream even when the size check throws.
        val contentBytes = content.byteStream().use { input ->
            input.readBytesLimited(hardLimit)
        }
        val openResult = ContactOfferHelpers.openOffer(
            sealedEnvelopeOf(claimedOffer, contentBytes),
            remoteKeySet,
            localKeySet,
        )
        // The finally block wipes the decrypted bundle whether parsing, the journal or the
        // clipboard write succeeds, returns early or throws.
        try {
            val clipboardContent = ClipboardCodec.parseBundle(openResult.canonicalBundle)
            // Taking the max keeps the timestamp from moving backwards when the clock is behind
            // the entry's last update.
            val readyEntry = repository.journal.advance(
                journalKeyOf(entry),
                entry.revision,
                ContactClipboardApplyState.Ready,
                Math.max(entry.updatedAtUnixMs, System.currentTimeMillis()),
            ).entryForState(ContactClipboardApplyState.Ready) ?: return repository.rejectedResult("journal_unavailable")
            // The shared reference lets the write action replace the journal entry it is handed.
            val entryRef = Ref.ObjectRef<ContactClipboardApplyJournalEntry>()
            entryRef.element = readyEntry
            repository.tokenStore.requireIdentity(session)
            // The clipboard write runs on the main dispatcher, and immediate skips a redispatch
            // when the caller is already there.
            val writeResult = withContext(
                Dispatchers.Main.immediate,
                ContactClipboardApplyAction(
                    entryRef,
                    clipboardContent,
                    repository,
                    session,
                    secureStore,
                    savedValue,
                    clipboardManager,
                ),
            )
            // Only a committed entry in Applied state reaches the finishing step, with the claimed
            // offer and the sender's display label. A MissingResult goes to journalUnavailable.
            return when (writeResult) {
                is ApplyCommitted -> {
                    entryRef.element = writeResult.entry
                    val applied = entryRef.element.takeIf { it.state == ContactClipboardApplyState.Applied }
                        ?: return repository.rejectedResult("apply_not_committed")
                    entryRef.element = applied
                    repository.applyWithForce(session, applied, claimedOffer, localKeySet, openResult.sourceDisplayLabel, savedValue)
                }
                is ApplyCompleted -> repository.journalUnavailable(offer, openResult.sourceDisplayLabel, offer.format)
                is ApplyFailure -> if (writeResult.reason == "clipboard_readback_mismatch") {
                    // A readback mismatch is a plain rejection. Other failure reasons pass
                    // readbackFailureAmbiguous as the retryable flag.
                    repository.rejectedResult("clipboard_readback_mismatch")
                } else {
                    repository.securityFailure(writeResult.reason, writeResult.readbackFailureAmbiguous)
                }
            }
        } finally {
            // Decrypted content is wiped on every exit.
            openResult.canonicalBundle.fill(0)
        }
    }
}

/** Reads at most [limit] bytes; a longer body fails instead of being buffered whole. */
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    // An empty stream returns an empty array. With limit 1061376, a 1061377-byte body fails on the
    // chunk that crosses the limit, before that chunk is written.
    val output = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // The check runs before each write, so the buffer never holds more than limit bytes.
        require(output.size() + read <= limit) { "Contact clipboard content exceeds its size limit." }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/** The sealed envelope of a claimed offer: its header and key fields with the downloaded ciphertext. */
private fun sealedEnvelopeOf(offer: ContactClipboardOfferResponse, ciphertext: ByteArray): ContactClipboardSealedEnvelope {
    // Each optional key field must be present and decode to its stated fixed size.
    fun field(value: String?, size: Int): ByteArray =
        CryptoHelpers.decodeBase64UrlFixed(size, requireNotNull(value) { "Contact offer field is missing." })
    // The downloaded ciphertext must be exactly the length the offer declared, so a truncated or
    // padded body is refused before opening.
    require(ciphertext.size == offer.ciphertextLength) { "Contact clipboard content length differs from the offer." }
    // The header is rebuilt from the offer's own fields, so the server-claimed values checked
    // earlier are what openOffer verifies.
    return ContactClipboardSealedEnvelope(
        header = ContactClipboardOfferHeader(
            offer.relayDomain,
            offer.offerId,
            offer.senderParticipantId,
            offer.recipientParticipantId,
            CryptoHelpers.decodeBase64UrlFixed(32, offer.senderKeySetHash),
            CryptoHelpers.decodeBase64UrlFixed(32, offer.recipientKeySetHash),
            offer.createdAtUnixMs,
            offer.expiresAtUnixMs,
            offer.format,
            offer.bundleLength,
        ),
        ephemeralPublicKey = field(offer.ephemeralPublicKey, 65),
        contentNonce = field(offer.contentNonce, 12),
        contentCiphertext = ciphertext,
        wrapNonce = field(offer.wrapNonce, 12),
        wrappedKey = field(offer.wrappedKey, 48),
        senderSignature = field(offer.senderSignature, 64),
    )
}
