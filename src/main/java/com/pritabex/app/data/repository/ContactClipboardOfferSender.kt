/*
 * Sends one clipboard bundle to a contact as an encrypted offer. send first checks that the stored
 * identity still equals the session the sender was built with and that the comment parses as
 * usable. It then syncs keys, confirms trust in the contact, seals the bundle and uploads the
 * metadata and ciphertext in one request. Each failure becomes a result with a code and a
 * retryable flag rather than an exception, except CancellationException, which is rethrown.
 * envelopeMetadata flattens the sealed envelope into the JSON map sent beside the ciphertext.
 */
package com.pritabex.app.data.repository

import app.clipboard.ClipboardSnapshot as ClipboardBundle
import app.clipboard.ContactClipboardCommentResult
import app.clipboard.InvalidClipboardArgumentException as CommentTooLargeForImageException
import app.clipboard.ContactClipboardOfferHeader as OfferHeader
import app.clipboard.ContactClipboardSealedEnvelope
import app.clipboard.CryptoHelpers
import app.clipboard3.ClipboardSessionIdentity as DeviceSession
import app.clipboard3.SessionMismatchException as SyncCancelledException
import app.ui.files.ContactOfferHelpers
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds everything one send needs. The expected session is captured up front, so any change of
 * stored identity during the send ends it.
 */
internal class ContactClipboardOfferSender(
    private val repository: ContactClipboardRepository,
    private val expectedSession: DeviceSession,
    private val comment: String,
    private val contactId: String,
    private val bundle: ClipboardBundle
) {
    /**
     * Runs the whole send once and returns either SendSuccess with a receipt or a failure result.
     * It makes no retries of its own and leaves that to callers through the retryable flag.
     */
    @Suppress("LongMethod")
    suspend fun send(): RepositoryHandle {
        // A missing identity and an identity that differs from expectedSession both fail as not
        // retryable.
        val session =
            repository.tokenStore.getIdentity()
                ?: return FailureResult("session_unavailable", false)
        if (session != expectedSession) {
            return FailureResult("session_changed", false)
        }
        // The comment is checked before key sync and trust, so an unusable comment fails before
        // any key work.
        val commentText = ContactClipboardCommentResult.parse(comment)
        if (!commentText.isUsable()) {
            return FailureResult("comment_too_long", false)
        }
        return try {
            // A SyncFailure from the key sync goes to securityFailure with its own code and
            // retryable flag. Any other result lets the send continue.
            when (val keysFailure = repository.security.syncKeySet()) {
                is SyncFailure ->
                    repository.securityFailure(keysFailure.code, keysFailure.retryable)
                else -> {
                    // The inner return exits send directly and skips the outer when's value.
                    // allowTrustInteraction is false here.
                    val security =
                        when (
                            val securityResult =
                                repository.ensureTrusted(contactId, allowTrustInteraction = false)
                        ) {
                            is SyncFailure ->
                                return repository.securityFailure(
                                    securityResult.code,
                                    securityResult.retryable
                                )
                            is ContactClipboardSecurityOperation.Success -> securityResult.value
                        }
                    // The identity is rechecked after each suspending call. If this throws
                    // SyncCancelledException, the outer catch turns it into session_changed.
                    repository.tokenStore.requireIdentity(session)
                    val localKeys =
                        security.localKeySet
                            ?: return FailureResult("local_key_unavailable", false)
                    val remoteKeys =
                        security.remoteKeySet
                            ?: return FailureResult("contact_keyset_missing", false)
                    // v2Support has three states: true, false, or null when support is unknown.
                    val v2Support =
                        repository.isEnvelopeV2Supported(
                            security.scope.remoteParticipantId,
                            session
                        )
                    repository.tokenStore.requireIdentity(session)
                    // Unknown support only blocks a send that carries a comment, and that send
                    // fails as retryable. Without a comment, null is handled like false.
                    if (v2Support == null && commentText.text != null) {
                        return FailureResult("temporarily_unavailable", true)
                    }
                    val supportsV2 = v2Support == true
                    // For example, a comment "hi" sent to a non-v2 contact gives envelopeComment
                    // null and fallbackRequested true, which the receipt reports as
                    // commentDropped. Sent to a v2 contact, the comment is sealed into the
                    // envelope and nothing is dropped.
                    val envelopeComment = commentText.text.takeIf { supportsV2 }
                    val fallbackRequested = commentText.text != null && !supportsV2
                    // One week for v2 recipients, one hour otherwise.
                    val expiryMs =
                        if (supportsV2) 604800000L else 3600000L
                    // One timestamp serves as createdAt and as the base of expiresAt. A builtAt of
                    // 1,000 gives expiresAt 3,601,000 for a non-v2 contact.
                    val builtAt = System.currentTimeMillis()
                    val scope = security.scope
                    // Math.addExact throws ArithmeticException on overflow, and the outer generic
                    // catch maps it to invalid_clipboard.
                    val header =
                        OfferHeader(
                            relayDomain = scope.relayDomain,
                            offerId = UUID.randomUUID().toString(),
                            senderParticipantId = scope.localParticipantId,
                            recipientParticipantId = scope.remoteParticipantId,
                            senderKeySetHash = localKeys.publicKeySet.hash(),
                            recipientKeySetHash = remoteKeys.hash(),
                            createdAtUnixMs = builtAt,
                            expiresAtUnixMs = Math.addExact(builtAt, expiryMs),
                            format =
                                when {
                                    // An image is checked first, so an image bundle that also
                                    // carries HTML is sent as format 3.
                                    bundle.image != null -> 3
                                    bundle.hasHtml() -> 2
                                    else -> 1
                                },
                            bundleLength = bundle.data.size
                        )
                    // The plaintext array passed to sealOffer is zeroed in finally, whether
                    // sealing succeeds or throws.
                    val plaintext = bundle.copyData()
                    val sealed =
                        try {
                            ContactOfferHelpers.sealOffer(
                                header,
                                plaintext,
                                localKeys,
                                remoteKeys,
                                envelopeComment
                            )
                        } finally {
                            plaintext.fill(0)
                        }
                    // The metadata travels as a JSON part and the ciphertext as a form part of the
                    // same request.
                    val encodedEnvelope = repository.gson.toJson(envelopeMetadata(sealed))
                    val envelopeBody = encodedEnvelope.toRequestBody("application/json".toMediaType())
                    val ciphertextPart = ClipboardPartFactory.toFormPart(sealed.contentCiphertext)
                    // Any failure of the upload itself is reported as a retryable network error.
                    val response =
                        try {
                            repository.api.createContactClipboardOffer(
                                metadata = envelopeBody,
                                content = ciphertextPart
                            )
                        } catch (exception: CancellationException) {
                            // Cancellation is rethrown so that coroutine cancellation still
                            // propagates instead of being reported as network_unavailable.
                            throw exception
                        } catch (
                            @Suppress("TooGenericExceptionCaught", "SwallowedException")
                            exception: Exception,
                        ) {
                            return repository.securityFailure("network_unavailable", true)
                        }
                    repository.tokenStore.requireIdentity(session)
                    // Success needs both a 2xx response and a non-null body. The receipt's digest
                    // is the unpadded Base64url SHA-256 of the ciphertext, the same value the
                    // metadata sends as envelopeDigest.
                    if (response.isSuccessful && response.body() != null) {
                        val ciphertextHash =
                            Base64.getUrlEncoder().withoutPadding().encodeToString(
                                CryptoHelpers.sha256(sealed.contentCiphertext)
                            )
                        SendSuccess(
                            ContactClipboardSendReceipt(
                                offer = response.body()!!,
                                envelopeDigest = ciphertextHash,
                                sentAsV2 = supportsV2,
                                commentDropped = fallbackRequested
                            )
                        )
                    } else {
                        // mapHttpFailure is brought into scope through with(repository). The error
                        // body is closed once the code is mapped, and retryability depends only on
                        // the status code.
                        val failureCode = with(repository) { response.mapHttpFailure() }
                        response.errorBody()?.close()
                        FailureResult(
                            failureCode,
                            ContactClipboardRepository.retryableStatusCodes.contains(response.code())
                        )
                    }
                }
            }
        } catch (exception: CommentTooLargeForImageException) {
            // Exceptions thrown anywhere in the outer try, apart from the upload call, are sorted
            // here into rejected results from repository.rejectedResult.
            repository.rejectedResult("comment_too_large_for_image")
        } catch (exception: SyncCancelledException) {
            repository.rejectedResult("session_changed")
        } catch (exception: CancellationException) {
            throw exception
        } catch (
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            exception: Exception,
        ) {
            // Any other exception, including an overflow in the expiry sum, ends as
            // invalid_clipboard.
            repository.rejectedResult("invalid_clipboard")
        }
    }
}

/**
 * The offer metadata sent beside the ciphertext: the header fields and the key material of the
 * sealed envelope (Base64url, unpadded), under the names the relay returns them with.
 */
private fun envelopeMetadata(sealed: ContactClipboardSealedEnvelope): Map<String, Any> {
    val encoder = java.util.Base64.getUrlEncoder().withoutPadding()
    val header = sealed.header
    // linkedMapOf keeps the fields in the order written. contentDigest and envelopeDigest both
    // hold the same SHA-256 of the ciphertext.
    return linkedMapOf(
        "relayDomain" to header.relayDomain,
        "offerId" to header.offerId,
        "senderParticipantId" to header.senderParticipantId,
        "recipientParticipantId" to header.recipientParticipantId,
        "senderKeySetHash" to encoder.encodeToString(header.senderKeySetHash),
        "recipientKeySetHash" to encoder.encodeToString(header.recipientKeySetHash),
        "createdAtUnixMs" to header.createdAtUnixMs,
        "expiresAtUnixMs" to header.expiresAtUnixMs,
        "format" to header.format,
        "bundleLength" to header.bundleLength,
        "ephemeralPublicKey" to encoder.encodeToString(sealed.ephemeralPublicKey),
        "contentNonce" to encoder.encodeToString(sealed.contentNonce),
        "contentDigest" to encoder.encodeToString(CryptoHelpers.sha256(sealed.contentCiphertext)),
        "wrapNonce" to encoder.encodeToString(sealed.wrapNonce),
        "wrappedKey" to encoder.encodeToString(sealed.wrappedKey),
        "senderSignature" to encoder.encodeToString(sealed.senderSignature),
        "ciphertextLength" to sealed.contentCiphertext.size,
        // ContactClipboardOfferCreateMetadata's digest, the one the send receipt reports.
        "envelopeDigest" to encoder.encodeToString(CryptoHelpers.sha256(sealed.contentCiphertext)),
    )
}
