/*
 * Runs the suspendable steps behind manual end-to-end transfers: checking a contact's changed key
 * against a user review or against trust resolution, withdrawing a stored device request,
 * publishing a device grant, verifying an own-batch binding, republishing the account's own key
 * set, signing and sending clipboard receipts, and handling share-link uploads. The class methods
 * read their stores, APIs and shared state through three delegates, so every call acts on state
 * held outside this file. Most flows load an account context or session once and re-check it after
 * each suspending step. Two top-level functions run session-bound actions under a mutex and create
 * uniquely named folders for a browse screen.
 */
package com.pritabex.app.data.repository

import android.content.SharedPreferences
import auth.Session
import auth.SessionChangedException
import auth.SessionToken
import com.google.gson.JsonParser
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustScope
import com.pritabex.app.data.clipboard.ContactTrustStatus
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.ShareLinkUploadIntent
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResetRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.ContactClipboardReceivedRequest
import com.pritabex.app.data.model.FileEventRequest
import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation.Success
import crypto.ContactClipboardCrypto
import keys.ContactKeySetParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import security.ContactKeyRepairStatus
import security.ContactTrustLookupState
import app.clipboard.ManualTransferCrypto
import app.clipboard.ClipboardSecurityException
import security.RelayDomains
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Arrays
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Charsets
import session.AuthSession
import sharedfolder.BrowseTarget
import app.ui.sharedfolder.BrowseViewModel
import com.pritabex.app.data.api.AuthRequestSessionChangedException
import app.clipboard3.SessionMismatchException
import io.sentry.Sentry
import java.io.IOException

/**
 * Holds no state of its own; each method reaches stores, APIs and locks through the recovery,
 * device-key and share-link delegates passed in here.
 */
private class ManualE2eSuspendTask(
    private val recovery: ManualE2eRecoveryDelegate,
    private val deviceKeys: ContactDeviceKeyDelegate,
    private val shareLinks: ShareLinkRetryDelegate,
) {
    /**
     * Accepts a contact's candidate key only when the user's review still matches live state: the
     * review must describe a Changed state with both hashes, the session must be the same one, the
     * fetched key set must match the reviewed participant, candidate hash and fingerprint, and the
     * stored trust record must still be Ready, Changed, at the same revision and holding the same
     * candidate. Each require pairs an error code with the condition it guards.
     */
    suspend fun checkContactSecurityReview(review: ManualE2eReviewRequest) {
        ManualTransferCrypto.require(
            "manual_e2e_contact_security_review_required",
            review.status == ContactTrustState.Changed && review.currentHash != null && review.candidateHash != null,
        )
        val context = recovery.loadAccountContext()
        ManualTransferCrypto.require("manual_e2e_session_changed", context.session == review.session)
        recovery.refreshState(context, false)
        val keySet: ContactClipboardPublicKeySet = recovery.loadContactKeySet(context, review.contactId)
        ManualTransferCrypto.require(
            "manual_e2e_key_changed",
            keySet.participantId == review.participantId &&
                ManualTransferCrypto.toBase64(keySet.hash()) == review.candidateHash &&
                ContactClipboardCrypto.fingerprint(
                    context.accountId,
                    recovery.requireLocalKeySet(context).publicKeySet,
                    keySet,
                ) == review.fingerprint,
        )
        val trust = ContactTrustScope(context.accountId, context.deviceId, keySet.participantId)
        val lookup = recovery.trustStore.lookup(trust)
        recovery.ensureContextCurrent(context)
        // With no stored trust record there is nothing to review, so the call fails with the
        // review-required code.
        val existingTrust = lookup.record
            ?: throw ClipboardSecurityException("manual_e2e_contact_security_review_required")
        ManualTransferCrypto.require(
            "manual_e2e_contact_security_review_required",
            lookup.state == ContactTrustLookupState.Ready &&
                existingTrust.status == ContactTrustStatus.Changed &&
                existingTrust.revision == review.revision &&
                ManualTransferCrypto.toBase64(existingTrust.currentHash()) == review.currentHash &&
                existingTrust.candidateKeySet?.hash()?.let { Arrays.equals(it, keySet.hash()) } == true,
        )
        // The fetched key set is passed twice and the revision is taken from the stored record, so
        // the decision applies to exactly the record that was reviewed.
        val decision = ContactTrustDecision(
            ContactTrustState.Changed,
            trust,
            recovery.requireLocalKeySet(context),
            keySet,
            keySet,
            existingTrust.revision,
        )
        recovery.ensureContextCurrent(context)
        val result = recovery.deviceKeys.applyDecision(decision, true, false)
        // The key counts as accepted only if applying the decision succeeded, the returned state
        // is Tofu, and its accepted key set hashes to the reviewed one.
        ManualTransferCrypto.require(
            "manual_e2e_contact_security_review_required",
            result is Success<*> && (result.value as ContactTrustDecision).let { accepted ->
                accepted.status == ContactTrustState.Tofu &&
                    accepted.acceptedKeySet?.hash()?.let { Arrays.equals(it, keySet.hash()) } == true
            },
        )
        recovery.ensureContextCurrent(context)
    }

    /**
     * Confirms that the contact's published key set is the one trust resolution accepted, then
     * acts on the resolved state: it either accepts the key, passes it through, or asks for a
     * security review.
     */
    suspend fun checkKeySetChange(session: Session, contactId: String) {
        val context = recovery.loadAccountContext()
        ManualTransferCrypto.require("manual_e2e_session_changed", context.session == session)
        recovery.refreshState(context, true)
        val keySet: ContactClipboardPublicKeySet = recovery.loadContactKeySet(context, contactId)
        val decision = recovery.resolveContactTrust(context, keySet.participantId, true)
        // A missing accepted key set makes the comparison null and fails the check, just as a
        // different hash does.
        ManualTransferCrypto.require(
            "manual_e2e_key_changed",
            decision.acceptedKeySet?.hash()?.let { Arrays.equals(it, keySet.hash()) } == true,
        )
        recovery.ensureContextCurrent(context)
        // Trust states are matched by their declaration order.
        when (decision.status.ordinal) {
            // Reordering ContactTrustState's constants would change which branch each state takes.
            // The state at position 0 is accepted here and must come back as Tofu.
            0 -> {
                val result = recovery.deviceKeys.acceptDecision(decision)
                ManualTransferCrypto.require(
                    "manual_e2e_contact_security_review_required",
                    result is Success<*> && (result.value as ContactTrustDecision).status == ContactTrustState.Tofu,
                )
            }

            1, 3 -> Unit

            2, 4 -> throw ClipboardSecurityException("manual_e2e_contact_security_review_required")

            else -> throw NoWhenBranchMatchedException()
        }
        recovery.ensureContextCurrent(context)
    }

    /**
     * Runs under the requests mutex. The stored entry is keyed by normalized relay domain, device
     * key id and session, and it is removed only when its "request" field equals this requestId,
     * so a different request saved under the same key is kept.
     */
    suspend fun removeStoredRequest(
        requests: PendingDeviceRequests,
        request: PendingDeviceRequest,
    ): DeviceRequestWithdrawal = requests.mutex.withLock {
        requests.syncSession(request.session)
        val sessionStore = requests.sessionStore
        // Without an existing device key no key can be derived, so the call fails before anything
        // is touched.
        val existingKey = requests.deviceKeyStore.existingKey()
            ?: throw IllegalStateException("The existing device key is unavailable.")
        val deviceKeyId: String = existingKey.first
        val relayDomain = RelayDomains.normalize(sessionStore.relayHost() ?: "")
        val session = request.session
        val requestId = request.requestId
        val key = PendingDeviceRequests.requestKey(relayDomain, deviceKeyId, session)
        try {
            try {
                val preferences: SharedPreferences = requests.preferences().getOrThrow()
                val stored = preferences.getString(key, null)
                    ?.takeIf { it.length <= 8192 }
                    ?.let { JsonParser.parseString(it).asJsonObject }
                if (stored?.get("request")?.asString == requestId) {
                    // The preference entry is removed only while the session is still current, but
                    // the in-memory cache entry is dropped either way.
                    sessionStore.runIfCurrent(session) { preferences.edit().remove(key).apply() }
                    requests.cachedRequests.remove(key)
                }
            } catch (error: Throwable) {
                // On any failure the request is released first, and the error is then passed to
                // the outer handler.
                requests.sessionStore.releaseRequest(deviceKeyId, request.requestId, request.session)
                throw error
            }
            sessionStore.releaseRequest(deviceKeyId, requestId, session)
        } catch (error: Throwable) {
            // Failure and success both end in the same withdrawal wait, here with the original
            // error rethrown afterwards. In both cases fetchWithdrawal is the source and Withdrawn
            // is the condition.
            RepositorySupport.awaitWithdrawal(
                request.requestId,
                { requests.fetchWithdrawal(request) },
                { it == DeviceRequestWithdrawal.Withdrawn },
            )
            throw error
        }
        RepositorySupport.awaitWithdrawal(
            requestId,
            { requests.fetchWithdrawal(request) },
            { it == DeviceRequestWithdrawal.Withdrawn },
        )
    }

    /**
     * Does nothing when there is no session, when the active grant already belongs to this
     * session, when there is no device key or it cannot be read, or when no prepared grant exists.
     * A null own key set fails checkNotNull with IllegalStateException.
     */
    suspend fun publishDeviceGrant(grants: ContactDeviceGrants) {
        grants.mutex.withLock {
            val session = grants.sessionStore.currentSession() ?: return@withLock
            if (grants.activeGrant.value?.session == session) {
                return@withLock
            }
            // runCatching turns any failure while reading the device key into null, so that case
            // returns quietly instead of throwing.
            runCatching { grants.deviceKeyStore.get().existingKey() }.getOrNull() ?: return@withLock
            val target = grants.grantTarget(session)
            val grant: PreparedContactDeviceGrant =
                grants.loadPreparedGrant(target) { it.preparedGrant } ?: return@withLock
            val response: ContactClipboardKeySetResponse = checkNotNull(grants.fetchOwnKeySet(target))
            grants.publishGrant(target, grant, response)
        }
    }

    /**
     * Returns false when no relay domain can be derived. Otherwise each admission's saved local
     * state is checked against a freshly computed binding before the whole batch binding is
     * verified.
     */
    suspend fun syncOwnBatch(
        binding: ManualOwnBatchAdmittedBinding,
        admissions: List<OutboxItem>,
        batch: ManualOwnBatch,
    ): Boolean {
        val relayDomain = RepositorySupport.ownBatchRelayDomain(batch, admissions) ?: return false
        val context = recovery.loadAccountContext()
        val publicKeySet = recovery.requireLocalKeySet(context).publicKeySet
        val admitted = admissions
            .sortedWith(compareBy { it.fileRecordId.substringBefore('_').toInt() })
            .map { item ->
                recovery.ensureContextCurrent(context)
                val part = Integer.parseInt(item.fileRecordId.substringBefore('_'))
                // The state file path uses a hash of the record id, not the raw id.
                val state: ManualTransferE2eRepository.Prepared = recovery.readLocalState(
                    File(
                        context.rootDir,
                        "outbox/${ManualE2eRecoveryDelegate.sha256Base64Text(item.fileRecordId)}/state.json",
                    ),
                    ManualTransferE2eRepository.Prepared::class.java,
                )
                // A throw from either of these calls ends the map, so no admission of the batch is
                // verified.
                state.envelope.validateManifest()
                state.logical.encode()
                // Gson writes the list as a JSON array in this exact order, with a fixed empty
                // string and null in two slots. The file name is trimmed and falls back to "file",
                // so null becomes "file" and " a.txt " becomes "a.txt". Changing any element
                // changes the hash, and the check below then fails.
                val expectedBinding = ManualE2eRecoveryDelegate.sha256Base64(
                    recovery.gson.toJson(
                        listOf(
                            context.accountId,
                            context.deviceId,
                            context.installationId,
                            item.fileRecordId,
                            (item.originalFileName ?: "file").trim(),
                            relayDomain,
                            "",
                            null,
                            batch.batchId,
                            part,
                        )
                    ).toByteArray(Charsets.UTF_8)
                )
                ManualTransferCrypto.require(
                    "own_batch_admitted_binding_invalid",
                    state.binding == expectedBinding &&
                        state.logical.length == item.sizeBytes &&
                        state.logical.note == null &&
                        state.envelope.admission.context.fileName == (item.originalFileName ?: "file").trim(),
                )
                state.envelope.admission
            }
        recovery.ensureContextCurrent(context)
        val verified = RepositorySupport.verifyOwnBatchBinding(
            binding,
            batch,
            relayDomain,
            context.accountId,
            context.deviceId,
            context.installationId,
            publicKeySet,
            admitted,
            ManualE2eRecoveryDelegate.verificationTime(),
        )
        recovery.ensureContextCurrent(context)
        return verified
    }

    /**
     * Replaces the account's own published key set. It fetches the current set, refuses while
     * quarantined, checks that relay domain and participant are ours, resets the directory unless
     * it already requires a rekey, prepares or reuses a local repair, uploads the new public keys,
     * and commits the repair only when the server echoes the same key set as current.
     */
    suspend fun republishOwnKeySet(session: Session): ContactClipboardSecurityOperation<ContactClipboardLocalKeySet> {
        val api = deviceKeys.api
        val repairStore = deviceKeys.repairStore
        val sessionStore = deviceKeys.sessionStore
        val relayDomain = runCatching { RelayDomains.normalize(sessionStore.relayHost() ?: "") }
            .getOrElse { return SyncFailure("invalid_relay", null, false) }
        val current = try {
            api.getContactClipboardOwnKeySet(true, session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SyncFailure("network_unavailable", null, true)
        }
        // The session is re-checked after every network call so that a response for another
        // session is never acted on.
        if (!sessionStore.isCurrent(session)) {
            return SyncFailure("session_changed", null, false)
        }
        if (!current.isSuccessful || current.body() == null) {
            return ContactDeviceKeyDelegate.failureFrom(current)
        }
        var keySetResponse: ContactClipboardKeySetResponse = current.body()!!
        val quarantineEndsAtUtc = keySetResponse.quarantineEndsAtUtc
        if (!quarantineEndsAtUtc.isNullOrBlank()) {
            return SyncFailure("contact_keys_quarantined", keySetResponse.quarantineEndsAtUtc, false)
        }
        val published = runCatching { ContactKeySetParser.parse(keySetResponse) }.getOrNull()
            ?: return SyncFailure("invalid_keyset", null, false)
        val resolution = deviceKeys.resolveOwnParticipant(published.participantId, session)
        val participantId = (resolution as? OwnParticipantResolution.Resolved)?.participantId
            ?: return resolution.toOperation()
        // The published key set must belong to this relay domain and to the resolved own
        // participant. Otherwise it is treated as invalid, not replaced.
        if (published.relayDomain != relayDomain || published.participantId != participantId) {
            return SyncFailure("invalid_keyset", null, false)
        }
        try {
            deviceKeys.prepareRekey(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrent(session)) {
            return SyncFailure("session_changed", null, false)
        }
        if (keySetResponse.state != "rekey_required") {
            val reset = try {
                api.resetContactClipboardOwnKeySet(
                    ContactClipboardKeySetResetRequest(
                        relayDomain,
                        UUID.randomUUID().toString().lowercase(Locale.ROOT),
                        keySetResponse.directoryRevision,
                        keySetResponse.grantEpoch,
                        true,
                        true,
                    ),
                    session,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return SyncFailure("network_unavailable", null, true)
            }
            if (!sessionStore.isCurrent(session)) {
                return SyncFailure("session_changed", null, false)
            }
            if (!reset.isSuccessful || reset.body() == null) {
                return ContactDeviceKeyDelegate.failureFrom(reset)
            }
            keySetResponse = reset.body()!!
        }
        // Checked again after a possible reset: if the reset response still does not require a
        // rekey, the call gives up with state_conflict.
        if (keySetResponse.state != "rekey_required") {
            return SyncFailure("state_conflict", null, false)
        }
        var repair = repairStore.state(relayDomain, participantId)
        val intent = repair.intent
        // A prepared repair for another directory revision or grant epoch is discarded.
        if (repair.status == ContactKeyRepairStatus.RepairPrepared &&
            (intent == null ||
                intent.expectedDirectoryRevision != keySetResponse.directoryRevision ||
                intent.expectedGrantEpoch != keySetResponse.grantEpoch ||
                !intent.publishExistingRekey)
        ) {
            // State is read again after clearing, so the check below prepares a new repair.
            repairStore.clear(relayDomain, participantId)
            repair = repairStore.state(relayDomain, participantId)
        }
        if (repair.status != ContactKeyRepairStatus.RepairPrepared) {
            repair = deviceKeys.repairStore.prepare(
                relayDomain,
                participantId,
                keySetResponse.directoryRevision,
                keySetResponse.grantEpoch,
                true,
            )
        }
        val localKeySet = repair.localKeySet ?: return SyncFailure("local_key_unavailable", null, false)
        val publicKeySet = localKeySet.publicKeySet
        val stored = try {
            api.putContactClipboardOwnKeySet(
                ContactClipboardKeySetPutRequest(
                    publicKeySet.relayDomain,
                    publicKeySet.participantId,
                    publicKeySet.keySetId,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeySet.receivePublicKey),
                    Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeySet.signingPublicKey),
                    Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeySet.selfSignature),
                    keySetResponse.directoryRevision,
                    keySetResponse.grantEpoch,
                    true,
                ),
                session,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrent(session)) {
            return SyncFailure("session_changed", null, false)
        }
        if (stored.isSuccessful && stored.body() != null) {
            val storedKeySet = runCatching { ContactKeySetParser.parse(stored.body()!!) }.getOrNull()
                ?: return SyncFailure("invalid_keyset", null, false)
            // Success needs the server state to be "current" and its key-set hash to equal the
            // uploaded one. Any other body is a mismatch and leaves the repair as it is.
            if (stored.body()!!.state == "current" && Arrays.equals(storedKeySet.hash(), publicKeySet.hash())) {
                val committed = repairStore.commit(relayDomain, participantId)
                // Only a commit that reaches Ready with a local key set invalidates the cached
                // published set and refreshes local key sets.
                if (committed.status == ContactKeyRepairStatus.Ready && committed.localKeySet != null) {
                    deviceKeys.publishedKeyCache.invalidate(ContactDeviceKeyDelegate.cacheKey(relayDomain, session))
                    deviceKeys.refreshLocalKeySets()
                    return Success(committed.localKeySet)
                }
                return SyncFailure("local_key_unavailable", null, false)
            }
            return SyncFailure("local_keyset_mismatch", null, false)
        }
        val failure = ContactDeviceKeyDelegate.failureFrom(stored)
        // A permanent failure discards the prepared repair so the next run starts fresh, while a
        // retryable one keeps it for reuse.
        if (!failure.retryable) {
            repairStore.clear(relayDomain, participantId)
        }
        return failure
    }

    /**
     * Returns one of several result types: a rejection or failure from the inbox, a
     * ClipboardReceiptFailure, or a ClipboardReceiptSuccess. Only offers in the v2 envelope format
     * that are addressed to our current key set get a signed receipt.
     */
    suspend fun applyReceipt(
        offer: ContactClipboardOfferResponse,
        inbox: ContactClipboardInbox,
        ourselves: Session,
    ): Any {
        if (!offer.isEnvelopeV2()) {
            return inbox.rejected("not_shared")
        }
        val current = inbox.sessionStore.currentSession()
            ?: return ClipboardReceiptFailure("session_unavailable", false)
        // A session other than the caller's ends here, before any key or network work.
        if (current != ourselves) {
            return ClipboardReceiptFailure("session_changed", false)
        }
        try {
            val keyResult = inbox.deviceKeys.ensureLocalKeySet()
            if (keyResult is SyncFailure) {
                return inbox.failed(keyResult.code, keyResult.retryable)
            }
            // Any result other than SyncFailure is cast as Success. A cast failure lands in the
            // generic handler as receipt_unavailable.
            val localKeySet = (keyResult as Success<ContactClipboardLocalKeySet>).value
            val hash: ByteArray = RelayDomains.decodeFixed(32, offer.recipientKeySetHash)
            // MessageDigest.isEqual compares the hashes without stopping at the first differing
            // byte. A different participant or hash rejects the offer as key_changed.
            if (localKeySet.publicKeySet.participantId != offer.recipientParticipantId ||
                !MessageDigest.isEqual(localKeySet.publicKeySet.hash(), hash)
            ) {
                return inbox.rejected("key_changed")
            }
            // The request id and receive time are signed into the receipt and sent in the request,
            // so the server gets the same values that were signed.
            val requestId = UUID.randomUUID().toString()
            val receivedAtMs = System.currentTimeMillis()
            val receipt: ByteArray = ContactClipboardCrypto.signReceipt(
                offer.relayDomain,
                offer.offerId,
                RelayDomains.decodeFixed(32, offer.envelopeDigest),
                offer.senderParticipantId,
                offer.recipientParticipantId,
                hash,
                requestId,
                receivedAtMs,
                offer.format,
                localKeySet,
            )
            try {
                // The session is re-checked on both sides of the network call.
                inbox.sessionStore.requireCurrent(current)
                val response = try {
                    inbox.api.markContactClipboardReceived(
                        offer.offerId,
                        ContactClipboardReceivedRequest(
                            requestId,
                            receivedAtMs,
                            Base64.getUrlEncoder().withoutPadding().encodeToString(receipt),
                        ),
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return inbox.failed("network_unavailable", true)
                }
                inbox.sessionStore.requireCurrent(current)
                return if (response.isSuccessful && response.body() != null) {
                    ClipboardReceiptSuccess(response.body()!!)
                } else {
                    // Retry is decided from the HTTP status code alone. The error body is closed
                    // so its connection is released.
                    val code = ContactClipboardInbox.errorCode(response)
                    val retryable = ContactClipboardInbox.retryableStatusCodes.contains(response.code())
                    response.errorBody()?.close()
                    ClipboardReceiptFailure(code, retryable)
                }
            } finally {
                // The signed receipt is wiped once it has been sent or abandoned.
                receipt.fill(0)
            }
        } catch (e: SessionChangedException) {
            return inbox.rejected("session_changed")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return inbox.rejected("receipt_unavailable")
        }
    }

    /**
     * Reports the event only while the token is still current. The timestamp is the ISO-8601 UTC
     * form of Instant.toString(). Cancellation propagates, and every other error is dropped.
     */
    suspend fun reportFileEvent(
        token: SessionToken,
        fileId: String,
        eventType: String,
        detail: String,
    ) {
        try {
            shareLinks.sessionStore.requireCurrentToken(token)
            shareLinks.api.reportFileEvent(
                fileId,
                FileEventRequest(
                    eventType,
                    detail,
                    Instant.now().toString(),
                ),
                token,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures to report the event are ignored.
        }
    }

    /**
     * If the cancellation was not a session change and this operation is still the active upload,
     * the upload is finished as not attempted. Otherwise the item is requeued if the outbox still
     * has it, or its file is discarded. In that case pending notices are cleared.
     */
    suspend fun clearDismissedQueue(
        cause: CancellationException,
        operationId: String,
        itemId: String,
        file: File,
    ) {
        val uploads = shareLinks.uploadQueue
        if (cause !is SessionChangedException && operationId == uploads.activeOperationId()) {
            shareLinks.finishUpload(itemId, file, operationId, false, UploadResumeState.NotAttempted)
            return
        }
        val upload = shareLinks.outboxDao.getById(itemId)
        if (upload != null) {
            uploads.requeue(upload)
        } else {
            uploads.discard(file)
        }
        shareLinks.pendingNotices.replace(emptyList())
    }

    /**
     * Operation ids are passed in chunks of up to 32. Each chunk is uploaded by uploadChunk and
     * its result is handed to recordChunk.
     */
    suspend fun enqueueShareLinks(
        scope: CoroutineScope,
        uploads: ShareLinkUploads,
        operationIds: List<ShareLinkUploadIntent>,
        session: Session,
        accountId: String,
    ) = RepositorySupport.runInChunks(
        operationIds.map { it.operationId },
        32,
        { chunk -> uploads.uploadChunk(scope, session, accountId, chunk) },
        { result -> uploads.recordChunk(result) },
    )
}

/**
 * Holds the runner's mutex while both actions run inside the given session. A session mismatch
 * returns false; otherwise the result of runInSession is returned.
 */
internal suspend fun runWithOwner(
  runner: SessionTaskRunner,
  session: AuthSession,
  first: () -> Unit,
  second: () -> Unit,
): Boolean = runner.mutex.withLock {
  try {
    runner.sessions.runInSession(session) { runner.runActions(first, second) }
  } catch (e: SessionMismatchException) {
    false
  }
}

/**
 * Picks a folder name that is unique within the parent listing and the names still pending,
 * creates the folder, and delivers the result only if the screen is still active on the same
 * share. The creating flag is reset in finally on every path, including the early InvalidName
 * return.
 */
internal suspend fun createFolder(
  viewModel: BrowseViewModel,
  target: BrowseTarget,
  shareId: String,
  parentPath: String,
  requestedName: String,
  pendingNames: ArrayList<String>,
  onResult: (FolderActionResult) -> Unit,
  mode: FolderCreationMode,
) {
  val repository = viewModel.repository
  val creatingFolder = viewModel.creatingFolder
  try {
    // The screen's stored session is refreshed if there is one; otherwise the current session is
    // used. The outcome is saved back to the view model.
    val session = viewModel.session?.let { repository.sessions.refresh(it) }
      ?: repository.sessions.current()
    viewModel.session = session
    repository.client.bindSession(session, false)
    val listing = repository.client.listDirectory(target.device, shareId, parentPath, session, 15000L)
    // When the listing cannot be loaded, uniqueness is checked only against pending names. A
    // six-character piece of a random UUID is then appended to lower the chance of a clash with
    // unseen entries.
    val name = when (listing) {
      is ListingLoaded -> uniqueFolderName(requestedName, listing.entries.map { it.name } + pendingNames)
      is ListingUnavailable -> withSuffix(
        uniqueFolderName(requestedName, pendingNames),
        UUID.randomUUID().toString().take(6),
      )
    }
    val path = childPath(parentPath, name)
    // A null child path means the name cannot form a path, which is reported as InvalidName
    // without calling the server.
    if (path == null) {
      onResult(FolderActionFailure(FolderFailureReason.InvalidName, null))
      return
    }
    val result = viewModel.repository.createFolder(shareId, path, session, mode)
    if (viewModel.isActive && viewModel.activeShareId == shareId) {
      onResult(result)
    }
  } catch (e: CancellationException) {
    throw e
  } catch (e: AuthRequestSessionChangedException) {
    // The account switched meanwhile; the result no longer belongs to this screen.
  } catch (e: Exception) {
    try {
      // Reporting to Sentry is wrapped so its own failure cannot replace the outcome reported to
      // the screen.
      Sentry.withScope { Sentry.captureException(e) }
    } catch (ignored: Exception) {
    }
    if (viewModel.isActive && viewModel.activeShareId == shareId) {
      // IOException is reported as a network failure; any other exception is reported as a general
      // failure.
      val reason = if (e is IOException) FolderFailureReason.Network else FolderFailureReason.Failed
      onResult(FolderActionFailure(reason, null))
    }
  } finally {
    creatingFolder.value = false
  }
}
