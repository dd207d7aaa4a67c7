package com.pritabex.app.data.repository

import auth.DeviceSession
import app.clipboard3.SessionMismatchException as SyncCancelledException
import crypto.ClipboardBundle
import crypto.CommentTooLargeForImageException
import crypto.ContactCryptoHelpers
import crypto.OfferHeader
import envelope.ContactClipboardApi
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import sealing.ContactClipboard

/**
 * Sends one clipboard offer to one contact, only for the session it was built with. Every failure
 * path returns an output; coroutine cancellation is the one exception that is rethrown.
 */
internal class ContactClipboardOfferSender(
    private val repository: ContactClipboardRepository,
    private val expectedSession: DeviceSession,
    private val comment: String,
    private val contactId: String,
    private val bundle: ClipboardBundle
) {
    @Suppress("LongMethod")
    suspend fun send(): ContactClipboardOfferOutput {
        val session =
            repository.tokenStore.currentSession()
                ?: return ContactClipboardOfferOutput.Failure("session_unavailable", false)
        // A session switch between creating this sender and sending ends the send. It is not
        // retryable, so the offer is never sent from another account.
        if (session != expectedSession) {
            return ContactClipboardOfferOutput.Failure("session_changed", false)
        }
        val commentText = io.sentry.config.a_2.N(comment)
        if (!commentText.isWithinLimit()) {
            return ContactClipboardOfferOutput.Failure("comment_too_long", false)
        }
        return try {
            when (val keysFailure = repository.accountSession.syncKeySet()) {
                is SecurityOutcome.Failure ->
                    repository.securityFailure(keysFailure.code, keysFailure.retryable)
                else -> {
                    val security =
                        when (
                            val securityResult =
                                repository.ensureTrusted(contactId, forceRefresh = false)
                        ) {
                            is SecurityOutcome.Failure ->
                                return repository.securityFailure(
                                    securityResult.code,
                                    securityResult.retryable
                                )
                            is SecurityOutcome.Success -> securityResult.value
                        }
                    // The session is re-checked after every suspending remote call, because it can
                    // change while the call is in flight.
                    repository.tokenStore.recheckSession(session)
                    val localKeys =
                        security.localKeySet
                            ?: return ContactClipboardOfferOutput.Failure("local_key_unavailable", false)
                    val remoteKeys =
                        security.remoteKeySet
                            ?: return ContactClipboardOfferOutput.Failure("contact_keyset_missing", false)
                    val v2Support =
                        repository.inspectEnvelopeV2Support(
                            security.scope.remoteParticipantId,
                            session
                        )
                    repository.tokenStore.recheckSession(session)
                    // Null means v2 support is unknown. With a comment, sending now could silently
                    // drop it, so this is a retryable failure. Without a comment, the v1 path is
                    // fine.
                    if (v2Support == null && commentText.text != null) {
                        return ContactClipboardOfferOutput.Failure("temporarily_unavailable", true)
                    }
                    // Only an explicit true counts as v2. The comment travels only to v2
                    // recipients; otherwise it is dropped and reported through fallbackWarning.
                    val supportsV2 = v2Support == true
                    val envelopeComment = commentText.text.takeIf { supportsV2 }
                    val fallbackRequested = commentText.text != null && !supportsV2
                    // One week for v2 recipients, one hour otherwise.
                    val expiryMs =
                        if (supportsV2) 604800000L else 3600000L
                    val builtAt = System.currentTimeMillis()
                    val scope = security.scope
                    val header =
                        OfferHeader(
                            relayDomain = scope.relayDomain,
                            offerId = UUID.randomUUID().toString(),
                            senderParticipantId = scope.localParticipantId,
                            recipientParticipantId = scope.remoteParticipantId,
                            senderKeySetHash = localKeys.publicKeySet.hash(),
                            recipientKeySetHash = remoteKeys.hash(),
                            createdAtEpochMs = builtAt,
                            expiresAtEpochMs = Math.addExact(builtAt, expiryMs),
                            payloadKind =
                                when {
                                    // Voice is checked first, so a voice bundle also flagged as an
                                    // image is sent as kind 3.
                                    bundle.voiceData != null -> 3
                                    bundle.isImage -> 2
                                    else -> 1
                                },
                            plaintextPayloadLength = bundle.bytes.size
                        )
                    val plaintext = bundle.toByteArray()
                    val sealed =
                        try {
                            ContactClipboard.sealOffer(
                                header,
                                plaintext,
                                localKeys,
                                remoteKeys,
                                envelopeComment
                            )
                        } finally {
                            // The plaintext copy is wiped even when sealing throws.
                            plaintext.fill(0)
                        }
                    val encodedEnvelope = repository.gson.toJson(ContactClipboardApi.toEnvelopeJson(sealed))
                    val envelopeBody = encodedEnvelope.toRequestBody("application/json".toMediaType())
                    val ciphertextPart = sealed.ciphertext.toFormPart()
                    // Any failure of the upload itself is reported as a retryable network error.
                    val response =
                        try {
                            repository.api.createContactClipboardOffer(
                                envelope = envelopeBody,
                                ciphertext = ciphertextPart
                            )
                        } catch (exception: CancellationException) {
                            // Rethrown so cancelling the coroutine is not reported as a network
                            // failure.
                            throw exception
                        } catch (
                            @Suppress("TooGenericExceptionCaught", "SwallowedException")
                            exception: Exception,
                        ) {
                            return repository.securityFailure("network_unavailable", true)
                        }
                    repository.tokenStore.recheckSession(session)
                    // A 2xx status with an empty body is treated as a failure, which also makes
                    // the body()!! below non-null.
                    if (response.isSuccessful && response.body() != null) {
                        // Unpadded URL-safe Base64 of the 32-byte SHA-256, always 43 characters.
                        val ciphertextHash =
                            Base64.getUrlEncoder().withoutPadding().encodeToString(
                                ContactCryptoHelpers.sha256(sealed.storedView())
                            )
                        ContactClipboardOfferOutput.Success(
                            OfferResponseData(
                                response = response.body()!!,
                                ciphertextHash = ciphertextHash,
                                forceTestOfferSupport = supportsV2,
                                fallbackWarning = fallbackRequested
                            )
                        )
                    } else {
                        val failureCode = ContactClipboardRepository.mapHttpFailure(response)
                        // Closed so the unread error body does not hold the connection.
                        response.errorBody()?.close()
                        ContactClipboardOfferOutput.Failure(
                            failureCode,
                            ContactClipboardRepository.retryableStatusCodes.contains(response.code())
                        )
                    }
                }
            }
        } catch (exception: CommentTooLargeForImageException) {
            repository.rejectedResult("comment_too_large_for_image")
        } catch (exception: SyncCancelledException) {
            repository.rejectedResult("session_changed")
        } catch (exception: CancellationException) {
            // Must stay ahead of the generic Exception catch below, or cancellation would become
            // "invalid_clipboard".
            throw exception
        } catch (
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            exception: Exception,
        ) {
            repository.rejectedResult("invalid_clipboard")
        }
    }
}
