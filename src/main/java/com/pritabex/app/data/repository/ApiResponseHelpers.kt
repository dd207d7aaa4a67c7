/*
 * Turns relay HTTP responses into typed outcomes and user-facing messages, checks identifiers,
 * file names and file hashes, and runs guarded steps for own key-set repair, contact device-grant
 * import and manual transfer batches. Most helpers work only on their arguments, while network,
 * storage and custody work arrives as lambdas or gateways, so the caller picks the client, session
 * and store. Error bodies are read with byte caps and parsed with Gson inside runCatching, so
 * malformed JSON gives a default answer rather than an exception. Grant import is split up:
 * importContactDeviceGrant throws AutoGrantAnomalyException, importGrantGuarded turns it into
 * Refused and records the envelope digest in the shared GrantAnomalyLog, and runAfterImport runs
 * follow-up work only for Imported. Private key bytes that custody hands back are zeroed in
 * finally blocks once loaded.
 */
package com.pritabex.app.data.repository

import android.content.ContentResolver
import android.net.Uri
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.BrowseStatus
import com.pritabex.app.data.model.CancelDeviceJoinRequest
import com.pritabex.app.data.model.ClipboardPublishRequest
import com.pritabex.app.data.model.ClipboardPublishResponse
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding
import com.pritabex.app.data.model.MeQuotaResponse
import com.pritabex.app.data.model.PendingJoinRequest
import contacts.AccessDenied
import contacts.Contact
import contacts.ContactFailure
import contacts.NotFoundFailure
import contacts.RateLimited
import contacts.Unexpected
import app.clipboard.ContactClipboardGrant
import app.clipboard.ContactKeyCustodyLoadResult
import app.clipboard.CustodyState
import app.clipboard.ManualTransferCrypto
import app.clipboard.ClipboardSecurityException
import io.sentry.Sentry
import com.pritabex.app.data.model.toPublicKeySet
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.PendingClipboardPublish
import retrofit2.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStoreException as KeyStateException
import java.security.MessageDigest
import java.security.PrivateKey
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

object ApiResponseHelpers {

    @Volatile
    @JvmField
    var cachedPair: Pair<*, *>? = null

    /**
     * A success counts as Accepted only when the body carries an eventId above zero. A success
     * with no body, or with an id of 0 or less, is a TransientFailure, so the send stays pending.
     * Failures are sorted by status and, for 409, by codes found in the error body.
     */
    fun toPublishOutcome(response: Response<ClipboardPublishResponse>): ClipboardPublishAttempt {
        if (response.isSuccessful) {
            val id = response.body()?.eventId?.takeIf { it > 0L }
            return if (id == null) {
                ClipboardPublishAttempt(
                    eventId = null,
                    disposition = PublishDisposition.TransientFailure
                )
            } else {
                ClipboardPublishAttempt(
                    eventId = id,
                    disposition = PublishDisposition.Accepted
                )
            }
        }
        val status = response.code()
        // Reads at most 8192 bytes of the error body as UTF-8, and use closes the body. Any read
        // error gives null, and a null body makes both 409 body checks below false.
        val error = runCatching {
            response.errorBody()?.use {
                val source = it.source()
                source.request(8192)
                source.readUtf8(minOf(8192L, source.buffer.size))
            }
        }.getOrNull()
        // A 409 whose code, reason, reasonCode or error field equals clipboard_disabled ends the
        // send as TerminalDisabled. asString on a field holding an object, an array or JSON null
        // throws, and runCatching then makes the whole check false. A body that is not a JSON
        // object also gives false.
        if (
            status == 409 && !error.isNullOrBlank() && runCatching {
                val root = JsonParser.parseString(error).asJsonObject
                listOf("code", "reason", "reasonCode", "error").any { name ->
                    root.get(name)?.asString == "clipboard_disabled"
                }
            }.getOrDefault(false)
        ) {
            return ClipboardPublishAttempt(
                eventId = null,
                disposition = PublishDisposition.TerminalDisabled,
                reasonCode = "clipboard_disabled",
                httpStatus = status
            )
        }
        // This reason code is what publishFailureMessage later turns into text. For example 503
        // gives relay_unavailable and 422 gives request_rejected.
        val reason = when (status) {
            401 -> "session_expired"
            403 -> "access_denied"
            409 -> "client_event_conflict"
            413 -> "payload_too_large"
            429 -> "rate_limited"
            in 500..599 -> "relay_unavailable"
            else -> "request_rejected"
        }
        // A 409 carrying one of these codes puts the send on hold rather than failing it:
        // holdReason is set, and that in turn clears terminalRejection.
        val holdCodes = setOf(
            "manual_e2e_account_key_approval_required",
            "manual_e2e_local_key_unavailable",
            "rekey_required"
        )
        val holdReason = if (
            status == 409 && !error.isNullOrBlank() && runCatching {
                val root = JsonParser.parseString(error).asJsonObject
                listOf("code", "reason", "reasonCode", "error").any { name ->
                    root.get(name)?.asString in holdCodes
                }
            }.getOrDefault(false)
        ) {
            ClipboardHoldReason.AccountKeyUnavailable
        } else {
            null
        }
        // Only 400, 403, 409, 413 and 422 without a hold reason are marked as terminal rejections.
        // Example: 413 gives payload_too_large with terminalRejection true, 429 gives rate_limited
        // with it false, and a 409 carrying rekey_required gives client_event_conflict,
        // AccountKeyUnavailable and false.
        return ClipboardPublishAttempt(
            eventId = null,
            disposition = PublishDisposition.TransientFailure,
            reasonCode = reason,
            holdReason = holdReason,
            httpStatus = status,
            terminalRejection = holdReason == null && status in setOf(400, 403, 409, 413, 422)
        )
    }

    /**
     * The text is chosen by the code that extractReasonCode finds, and unknown or missing codes
     * get the generic HTTP 403 text. classifyBrowseFailure matches the Pro text word for word, so
     * the two must change together.
     */
    fun remoteBrowseDeniedMessage(errorBody: String?): String =
        when (extractReasonCode(errorBody)) {
            "folder_access_denied", "target_not_folder_member" ->
                "Folder access was removed. Ask the owner for a new invite."
            "device_session_mismatch" ->
                "Session expired. Sign in again before browsing this computer."
            "device_access_denied" ->
                "This computer belongs to another account. Link it to this account before browsing."
            "remote_browse_requires_pro" ->
                "Remote Files requires Pro. Upgrade your plan to browse this computer."
            "target_device_revoked" ->
                "This computer was removed from the account. Link it again before browsing."
            else -> "Remote Files access was denied (HTTP 403)."
        }

    /**
     * Returns the first of reasonCode, reason, code and error that holds a non-blank JSON string,
     * trimmed. This search order differs from the one toPublishOutcome uses. Bodies that are
     * blank, longer than 8192 chars, invalid JSON or not an object give null. Example: {"reason":"
     * x ","code":"y"} gives "x".
     */
    fun extractReasonCode(errorBody: String?): String? {
        if (errorBody.isNullOrBlank() || errorBody.length > 8192) return null
        return runCatching {
            val root = JsonParser.parseString(errorBody).asJsonObject
            listOf("reasonCode", "reason", "code", "error").firstNotNullOfOrNull { name ->
                root.get(name)
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                    ?.asString
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    /**
     * 401 and 403 both map to AccessDenied. Any other status keeps its number, so 500 becomes
     * Unexpected("http_500").
     */
    fun contactFailureForStatus(status: Int): ContactFailure =
        when (status) {
            401, 403 -> AccessDenied
            429 -> RateLimited
            404 -> NotFoundFailure
            else -> Unexpected("http_$status")
        }

    /**
     * The result always ends in ~tb-rich-v1 and is at most 128 UTF-8 bytes. An id already suffixed
     * and within the limit comes back unchanged, so a second call gives the same value. "abc"
     * becomes "abc~tb-rich-v1".
     */
    fun richClientEventId(clientEventId: String): String {
        if (clientEventId.endsWith("~tb-rich-v1") &&
            clientEventId.toByteArray(Charsets.UTF_8).size <= 128
        ) {
            return clientEventId
        }
        val suffixed = clientEventId + "~tb-rich-v1"
        if (suffixed.toByteArray(Charsets.UTF_8).size <= 128) {
            return suffixed
        }
        // Too long for the relay: fall back to a hex SHA-256 of the original id
        val hash = MessageDigest.getInstance("SHA-256").digest(clientEventId.toByteArray(Charsets.UTF_8))
        // The capacity is 64 hex chars for the 32-byte digest plus the 11-char suffix, giving a
        // 75-char result, well under 128. The same long id always hashes to the same value, and an
        // over-long id that already has the suffix is hashed with that suffix included.
        val builder = StringBuilder(hash.size * 2 + 11)
        for (b in hash) {
            // Each byte becomes two lowercase hex chars, high nibble first, so 0xA7 gives "a7".
            // The "and 0xff" stops negative bytes from sign-extending, which keeps both indexes
            // within 0 to 15.
            builder.append("0123456789abcdef"[(b.toInt() and 0xff) ushr 4])
            builder.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return builder.append("~tb-rich-v1").toString()
    }

    /**
     * True only when the selected id is non-blank, has no leading or trailing whitespace, and
     * equals the candidate exactly. A null candidate gives false, and so does " u1" compared with
     * " u1".
     */
    fun isSameAccount(selectedAccountId: String, candidate: String?): Boolean =
        selectedAccountId.isNotBlank() &&
            selectedAccountId == selectedAccountId.trim() &&
            selectedAccountId == candidate

    /**
     * A device is dropped if it is revoked, flagged as current, or has selfDeviceId as its id.
     * Both the flag and the id are checked. LinkedHashSet keeps first-seen order and drops
     * repeated ids.
     */
    fun peerDeviceIds(selfDeviceId: String, devices: List<CachedDevice>): LinkedHashSet<String> {
        val peers = devices.filter {
            !it.isRevoked && !it.isCurrentDevice && it.deviceId != selfDeviceId
        }
        val ids = LinkedHashSet<String>()
        for (device in peers) {
            ids.add(device.deviceId)
        }
        return ids
    }

    /**
     * A null state means nothing is stored, which gives false. A state longer than 8192 chars, or
     * one that is not a JSON object, counts as still pending. The ended, expired-stage and
     * imported flags each end the pending state.
     */
    fun isGrantStatePending(state: String?, epoch: Long?): Boolean {
        if (state == null) return false
        val root = runCatching {
            if (state.length <= 8192) JsonParser.parseString(state).asJsonObject else null
        }.getOrNull() ?: return true
        if (runCatching { primitiveField(root, "ended")?.asBoolean }.getOrNull() == true) return false
        if (runCatching { primitiveField(root, "stage")?.asString }.getOrNull() == "expired") return false
        if (runCatching { primitiveField(root, "imported")?.asBoolean }.getOrNull() == true) return false
        // A confirmed grant stays pending only for its own epoch. {"confirmed":true,"epoch":3}
        // with epoch 3 gives true, with 4 gives false, and with a null epoch gives false. A
        // confirmed state with no readable epoch field falls through to true.
        if (runCatching { primitiveField(root, "confirmed")?.asBoolean }.getOrNull() == true) {
            if (epoch == null) return false
            val storedEpoch = runCatching { primitiveField(root, "epoch")?.asLong }.getOrNull()
            if (storedEpoch != null) {
                return storedEpoch == epoch
            }
        }
        return true
    }

    /**
     * Returns null for an absent field and for objects, arrays and JSON null, so asBoolean,
     * asString and asLong above run only on primitives. A primitive of the wrong kind still throws
     * and is caught by the caller's runCatching.
     */
    fun primitiveField(root: JsonObject, name: String): JsonElement? =
        root.get(name)?.takeIf { it.isJsonPrimitive }

    /**
     * Only the three exact strings are recognized. Any other value, including a different case,
     * maps to NotAttempted.
     */
    fun parseRelayOutcome(value: String): RelayOutcome =
        when (value) {
            "accepted" -> RelayOutcome.Accepted
            "definitively_rejected" -> RelayOutcome.DefinitivelyRejected
            "ambiguous" -> RelayOutcome.Ambiguous
            else -> RelayOutcome.NotAttempted
        }

    /**
     * HTTP error statuses are returned as they are, not retried. An IOException from the second
     * call, and any other exception type, reaches the caller.
     */
    suspend fun cancelDeviceJoinRequest(
        apiProvider: () -> PritaBexApi,
        deviceId: String,
        request: CancelDeviceJoinRequest
    ): Response<*> =
        try {
            apiProvider().cancelDeviceJoinRequest(deviceId, request)
        } catch (e: IOException) {
            // A transport failure gets one more attempt on a freshly provided client
            apiProvider().cancelDeviceJoinRequest(deviceId, request)
        }

    /**
     * Publishes the current pending id once and settles it if the result allows. It returns true
     * when nothing is pending or the pending id is already settled. It returns false when
     * inactive, when the result does not settle, or when the pending id changed during publish.
     * After settling, true means the caller is still active and nothing new is pending.
     */
    suspend fun publishPendingClientEvent(
        settledClientEventId: String?,
        pendingClientEventId: () -> String?,
        isActive: () -> Boolean,
        publish: suspend (String) -> ClipboardPublishAttempt,
        onSettled: (String) -> Unit
    ): Boolean {
        if (!isActive()) return false
        val clientEventId = pendingClientEventId() ?: return true
        // An id equal to settledClientEventId has already been settled, so it is not sent a second
        // time.
        if (clientEventId == settledClientEventId) return true
        val attempt = publish(clientEventId)
        if (!isActive()) return false
        // Reads again after the suspending publish. If the pending id was cleared in the meantime
        // the answer is true. If it was replaced, this result belongs to the old event, so
        // onSettled is skipped and the answer is false.
        val current = pendingClientEventId() ?: return true
        if (current != clientEventId) return false
        val result = attempt.disposition
        // Only Accepted, TerminalDisabled or a terminal rejection settle the event. A plain
        // TransientFailure leaves it pending for a later retry.
        if (result != PublishDisposition.Accepted &&
            result != PublishDisposition.TerminalDisabled &&
            !attempt.terminalRejection
        ) {
            return false
        }
        onSettled(clientEventId)
        return isActive() && pendingClientEventId() == null
    }

    /**
     * The order of the checks settles ties. Empty gives Failed, all Delivered gives Delivered, any
     * Failed beats any Unconfirmed, and everything else is Pending. [Delivered, Unconfirmed] gives
     * Unconfirmed, and [Failed, Unconfirmed] gives Failed.
     */
    fun aggregateDeliveryState(recipients: List<ClipboardRecipientDelivery>): DeliveryStatus {
        if (recipients.isEmpty()) return DeliveryStatus.Failed
        if (recipients.all { it.state == DeliveryStatus.Delivered }) return DeliveryStatus.Delivered
        if (recipients.any { it.state == DeliveryStatus.Failed }) return DeliveryStatus.Failed
        if (recipients.any { it.state == DeliveryStatus.Unconfirmed }) return DeliveryStatus.Unconfirmed
        return DeliveryStatus.Pending
    }

    /**
     * Reads to the end of the stream and throws IllegalArgumentException as soon as the total
     * would pass maxBytes. The stream is not closed here; that stays with the caller.
     */
    fun readBounded(input: InputStream, maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(32768)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read != 0) {
                // Written as size > maxBytes - read so that size + read cannot overflow an Int.
                // With maxBytes 10 and 8 bytes stored, a read of 3 gives 8 > 7 and throws, while a
                // read of 2 gives 8 > 8, which is false, so exactly 10 bytes is allowed.
                if (output.size() > maxBytes - read) {
                    throw IllegalArgumentException("Content is too large")
                }
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    /**
     * Returns the target device of a batch being canceled before the server gave it a batch id, or
     * null when the rows are not exactly that batch. The row count must match, every row must
     * share the marker's bundle key, and all rows must share one non-blank target.
     */
    fun cancelingBatchTarget(marker: ManualTransferBatchMarker, rows: List<OutboxItem>): String? {
        if (marker.state != "canceling" || marker.serverBatchId != null || rows.size != marker.itemCount) {
            return null
        }
        if (!rows.all { it.bundleId == marker.buildKey() }) return null
        val targetDeviceId = rows.firstOrNull()?.targetDeviceId?.takeIf { it.isNotBlank() } ?: return null
        if (!rows.all { it.targetDeviceId == targetDeviceId }) return null
        val recordIds = rows.map { it.fileRecordId }.toSet()
        // The record ids must be exactly queued_<clientBatchId>_0 up to itemCount - 1. With
        // clientBatchId "b" and itemCount 2 they are {queued_b_0, queued_b_1}. Because the row
        // count was already checked, a repeated id shrinks the set and fails the match.
        val expectedIds = (0 until marker.itemCount).map { "queued_" + marker.clientBatchId + "_" + it }.toSet()
        return if (recordIds == expectedIds) targetDeviceId else null
    }

    fun isPermanentManualE2eFailure(failure: Throwable): Boolean {
        // Cancellation is rethrown instead of classified, so a canceled coroutine never counts as
        // a permanent or a retryable failure.
        if (failure is CancellationException) throw failure
        // The listed codes can clear up on their own, so they stay retryable. Any other
        // ClipboardSecurityException code, a parse error or a KeyStateException is permanent.
        return failure is JsonParseException || failure is KeyStateException ||
            (failure is ClipboardSecurityException && failure.code !in setOf(
                "manual_e2e_account_identity_unavailable",
                "manual_e2e_account_key_approval_required",
                "manual_e2e_sign_in_required",
                "manual_e2e_session_changed",
                "manual_e2e_local_state_busy",
                "manual_e2e_private_storage_unavailable",
                "manual_e2e_control_unavailable"
            ))
    }

    /**
     * Runs the action only when the outcome is Imported, and returns true only if the action
     * finishes. Any other exception is reported to Sentry under its security code, or else its
     * class's simple name, and becomes false. Errors while reporting are ignored. Cancellation
     * still propagates.
     */
    suspend fun runAfterImport(outcome: GrantImportOutcome, action: suspend () -> Unit): Boolean {
        if (outcome != GrantImportOutcome.Imported) return false
        try {
            action()
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val reason = (e as? ClipboardSecurityException)?.code ?: e.javaClass.simpleName
            try {
                Sentry.withScope(SentryEventReporter(reason, 5))
            } catch (ignored: Exception) {
            }
            return false
        }
    }

    /**
     * The 401 text is the same as the device_session_mismatch text in remoteBrowseDeniedMessage,
     * and 403 is handed to that method.
     */
    fun browseErrorMessage(status: Int, errorBody: String?): String =
        when (status) {
            401 -> "Session expired. Sign in again before browsing this computer."
            403 -> remoteBrowseDeniedMessage(errorBody)
            else -> "Browse request rejected (HTTP $status)"
        }

    /**
     * Accepts only a bare name: non-blank, at most 255 chars, no NUL or backslash, and not "." or
     * "..". Any slash makes File(raw).name differ from raw, so "a/b" gives "b" and the answer is
     * null. Unlike sanitizeFileName, nothing is trimmed.
     */
    fun safeFileName(raw: String): String? {
        if (raw.isBlank() || raw.length > 255 || raw.contains('\u0000') || raw.contains('\\')) {
            return null
        }
        val name = File(raw).name
        return if (name == raw && name != "." && name != "..") name else null
    }

    /**
     * Handles 401 and 403 the same way as browseErrorMessage, with a device-list fallback text for
     * other statuses.
     */
    fun deviceListErrorMessage(status: Int, errorBody: String?): String =
        when (status) {
            401 -> "Session expired. Sign in again before browsing this computer."
            403 -> remoteBrowseDeniedMessage(errorBody)
            else -> "Could not load devices (HTTP $status)"
        }

    /**
     * The cheap checks come first. A negative size, or a hash that is not exactly 64 hex digits,
     * gives false without opening the file, and a length mismatch gives false before any hashing.
     * Any exception, such as a missing file, also gives false.
     */
    fun fileMatchesHash(file: File, expectedSize: Long, expectedHash: String): Boolean {
        if (expectedSize < 0L || !Regex("[0-9a-fA-F]{64}").matches(expectedHash)) return false
        return try {
            if (file.length() != expectedSize) return false
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(81920)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read != 0) {
                        digest.update(buffer, 0, read)
                    }
                }
            }
            // "%02x" turns each byte into two lowercase hex digits, and the comparison ignores
            // case, so an uppercase expected hash still matches.
            digest.digest().joinToString("") { "%02x".format(it) }.equals(expectedHash, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Removing hyphens lets dashed and compact forms look up the same id. Only a success gives
     * true, and a 404 gives false without a report. A 10 s timeout, an exception or any other
     * status also gives false but is reported as timeout, transport or http_<code>, so false does
     * not prove the request is gone.
     */
    suspend fun joinRequestExists(joinRequestId: String, fetch: suspend (String) -> Response<*>): Boolean {
        val compactId = joinRequestId.replace("-", "")
        if (compactId.isBlank()) return false
        val reason = try {
            // TimeoutCancellationException is caught before CancellationException because it is a
            // subclass. Swapping the two catches would make a timeout propagate as cancellation.
            val response = withTimeout(10_000L) { fetch(compactId) }
            // The error body is never read here, so it is closed as soon as the response arrives.
            response.errorBody()?.close()
            if (response.isSuccessful) return true
            if (response.code() == 404) return false
            "http_" + response.code()
        } catch (e: TimeoutCancellationException) {
            "timeout"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "transport"
        }
        try {
            Sentry.withScope(SentryEventReporter(reason, 10))
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * A null or unrecognized appliedFormat counts as another format. When enabled is false the
     * answer is always false.
     */
    fun hasDeliveredOtherFormat(recipients: List<ClipboardRecipientDelivery>, enabled: Boolean): Boolean =
        enabled && recipients.any {
            it.state == DeliveryStatus.Delivered && it.appliedFormat !in setOf("rich", "plain")
        }

    /**
     * Only recipients that are both Delivered and report "plain" count, and enabled must be true.
     */
    fun hasDeliveredPlainText(recipients: List<ClipboardRecipientDelivery>, enabled: Boolean): Boolean =
        enabled && recipients.any {
            it.state == DeliveryStatus.Delivered && it.appliedFormat == "plain"
        }

    /**
     * Returns the one revocable candidate, or null when there is none, more than one, or more than
     * maxCandidates. Checking goes on until a second match, so isRevocable may be called for every
     * candidate. Errors thrown by onAnomaly are swallowed, and maxCandidates of 0 or less throws
     * IllegalArgumentException.
     */
    suspend fun findSingleRevocableLink(
        candidates: ArrayList<String>,
        maxCandidates: Int,
        isRevocable: suspend (String) -> Boolean,
        onAnomaly: (String) -> Unit
    ): String? {
        require(maxCandidates > 0)
        if (candidates.size > maxCandidates) {
            runCatching { onAnomaly("share_link_revoke_candidates_exceeded") }
            return null
        }
        var match: String? = null
        for (candidate in candidates) {
            if (isRevocable(candidate)) {
                if (match != null) {
                    runCatching { onAnomaly("share_link_revoke_ambiguous_operation") }
                    return null
                }
                match = candidate
            }
        }
        return match
    }

    /**
     * The quota's userId must equal accountId. The participant id from the quota is preferred when
     * it is non-blank, otherwise the key set's id is used, and when both exist their canonical
     * forms must agree. When neither exists it throws manual_e2e_account_identity_unavailable.
     * Example: quota "p1" with no key-set id gives the canonical form of "p1".
     */
    fun resolveParticipantId(accountId: String, quota: MeQuotaResponse, keySetParticipantId: String?): String {
        ManualTransferCrypto.require("manual_e2e_account_identity_invalid", quota.userId == accountId)
        val fromQuota = quota.participantId?.takeIf { it.isNotBlank() }?.let { ManualTransferCrypto.canonicalParticipantId(it) }
        val fromKeySet = keySetParticipantId?.let { ManualTransferCrypto.canonicalParticipantId(it) }
        ManualTransferCrypto.require(
            "manual_e2e_account_identity_invalid",
            fromQuota == null || fromKeySet == null || fromQuota == fromKeySet
        )
        return fromQuota ?: fromKeySet ?: throw ClipboardSecurityException("manual_e2e_account_identity_unavailable")
    }

    /**
     * Recipients are sorted, so the same set of devices always gives the same request whatever
     * order the pending item holds them in.
     */
    fun toPublishRequest(pending: PendingClipboardPublish): ClipboardPublishRequest =
        ClipboardPublishRequest(
            originDeviceId = pending.deviceId,
            contentType = pending.contentType,
            text = pending.text,
            payloadBase64 = pending.payloadBase64,
            encrypted = pending.encrypted,
            clientEventId = pending.clientEventId,
            keyVersion = pending.keyVersion,
            recipientDeviceIds = pending.recipients.sorted()
        )

    /**
     * A null or missing file does nothing. A failed delete or an exception is reported under a
     * fixed reason and never thrown.
     */
    fun deletePartialFile(file: File?) {
        try {
            if (file != null && file.exists() && !file.delete()) {
                reportBrowseIssue("remote_browse_partial_cleanup_failed")
            }
        } catch (e: Exception) {
            reportBrowseIssue("remote_browse_partial_cleanup_failed")
        }
    }

    /**
     * Repairs the account's own published key set. It passes the throttle, fetches the remote set,
     * requires no quarantine and a matching relay and participant, and then requires either Ready
     * local custody holding the same keys under rekey_required, or a repair already prepared.
     * planRepair then picks activation or a rekey publish. True only when the reloaded custody is
     * Ready, which also clears the throttle entry.
     */
    suspend fun repairOwnKeySet(
        api: PritaBexApi,
        session: ClipboardSessionIdentity,
        relayDomain: String,
        quota: MeQuotaResponse,
        checkpoint: suspend () -> Unit,
        loadCustody: (String, String) -> ContactKeyCustodyLoadResult,
        prepareRepair: (String, String, Long, Long, Boolean) -> ContactKeyCustodyLoadResult,
        reloadCustody: (String, String) -> ContactKeyCustodyLoadResult,
        beforeRekeyPublish: suspend () -> Unit,
        throttle: KeyRepairThrottle?
    ): Boolean {
        val throttleKey = relayDomain + "\u001f" + session.accountId + "\u001f" + session.sessionId
        if (throttle != null && !KeyRepairThrottle.canAttempt(throttle, throttleKey)) return false
        val current = api.getContactClipboardOwnKeySet(true, session)
        // A failed fetch has its error body closed here. body() is then null, so the function
        // returns false after the checkpoint.
        if (!current.isSuccessful) {
            current.errorBody()?.close()
        }
        // checkpoint runs between the network and custody steps, so the caller can stop the repair
        // there by throwing.
        checkpoint()
        val keySetResponse = current.body() ?: return false
        // A quarantine end time that is set means no repair is tried now.
        if (!keySetResponse.quarantineEndsAtUtc.isNullOrBlank()) return false
        val remoteKeys = runCatching { keySetResponse.toPublicKeySet() }.getOrNull() ?: return false
        // resolveParticipantId may throw ClipboardSecurityException, and that exception leaves
        // this function unchanged.
        val participantId = resolveParticipantId(session.accountId, quota, remoteKeys.participantId)
        if (remoteKeys.relayDomain != relayDomain || remoteKeys.participantId != participantId) return false
        var custody = loadCustody(relayDomain, participantId)
        try {
            val currentKeys = custody.keySet
            // A fresh repair needs Ready custody, a remote state of rekey_required, and a remote
            // hash equal to the local public set's hash (compared with MessageDigest.isEqual).
            // Without all three, only a repair prepared earlier lets the flow continue.
            val readyForRekey = custody.status == CustodyState.Ready && currentKeys != null &&
                keySetResponse.state == "rekey_required" &&
                MessageDigest.isEqual(remoteKeys.hash(), currentKeys.publicKeySet.hash())
            if (!readyForRekey && custody.status != CustodyState.RepairPrepared) return false
            // The Ready custody's private keys are zeroed before custody is replaced by
            // prepareRepair's result, because the finally block only sees the latest custody.
            if (custody.status == CustodyState.Ready) {
                custody.keySet?.let {
                    it.receivePrivatePkcs8.fill(0)
                    it.signingPrivatePkcs8.fill(0)
                }
                checkpoint()
                custody = prepareRepair(
                    relayDomain,
                    participantId,
                    keySetResponse.directoryRevision,
                    keySetResponse.grantEpoch,
                    true
                )
            }
            val localKeys = custody.keySet ?: return false
            val repairIntent = custody.repair ?: return false
            val ownKeys = localKeys.publicKeySet
            // alreadyCurrent means the server already lists these exact keys as current;
            // planRepair weighs this with the state, revision, epoch and repair intent.
            val alreadyCurrent = keySetResponse.state == "current" &&
                MessageDigest.isEqual(remoteKeys.hash(), ownKeys.hash())
            val action = planRepair(
                keySetResponse.state,
                keySetResponse.directoryRevision,
                keySetResponse.grantEpoch,
                alreadyCurrent,
                repairIntent
            )
            // Only ActivatePrepared and PublishRekey continue; every other action returns false.
            when (action) {
                KeyRepairAction.ActivatePrepared -> {
                    checkpoint()
                    // Only the status of the reloaded custody is used, so its private keys are
                    // zeroed straight away.
                    val reloaded = reloadCustody(relayDomain, participantId)
                    val state = reloaded.status
                    reloaded.keySet?.let {
                        it.receivePrivatePkcs8.fill(0)
                        it.signingPrivatePkcs8.fill(0)
                    }
                    if (state == CustodyState.Ready && throttle != null) {
                        throttle.clear(throttleKey)
                    }
                    return state == CustodyState.Ready
                }
                KeyRepairAction.PublishRekey -> {
                    beforeRekeyPublish()
                    checkpoint()
                    // The three key fields are sent as URL-safe Base64 with no padding.
                    val encoder = Base64.getUrlEncoder().withoutPadding()
                    val request = ContactClipboardKeySetPutRequest(
                        ownKeys.relayDomain,
                        ownKeys.participantId,
                        ownKeys.keySetId,
                        encoder.encodeToString(ownKeys.receivePublicKey),
                        encoder.encodeToString(ownKeys.signingPublicKey),
                        encoder.encodeToString(ownKeys.selfSignature),
                        keySetResponse.directoryRevision,
                        keySetResponse.grantEpoch,
                        true
                    )
                    val putResponse = api.putContactClipboardOwnKeySet(request, session)
                    // For a rejected put the body is read only if it is at most 1024 bytes; asking
                    // for 1025 shows when it is larger. The failure is recorded with a code (401
                    // gives unauthorized, otherwise the body's code or an empty string) and a
                    // retry time from quarantineEndsAtUtc, else orphanRekeyAvailableAtUtc.
                    if (!putResponse.isSuccessful) {
                        val errorText = runCatching {
                            putResponse.errorBody()?.use { body ->
                                val source = body.source()
                                source.request(1025L)
                                if (source.buffer.size <= 1024L) source.buffer.readUtf8() else null
                            }
                        }.getOrNull()
                        val errorJson = errorText?.let { text ->
                            runCatching {
                                JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
                            }.getOrNull()
                        }
                        val code = if (putResponse.code() == 401) {
                            "unauthorized"
                        } else {
                            errorJson?.get("code")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                        }
                        val retryAt = errorJson?.get("quarantineEndsAtUtc")?.takeIf { it.isJsonPrimitive }?.asString
                            ?: errorJson?.get("orphanRekeyAvailableAtUtc")?.takeIf { it.isJsonPrimitive }?.asString
                        if (throttle != null) {
                            KeyRepairThrottle.recordFailure(throttle, throttleKey, code, retryAt)
                        }
                    }
                    checkpoint()
                    // The failure path also arrives here. A missing body gives false, and success
                    // also needs the returned set's hash to equal the local one.
                    val putBody = putResponse.body() ?: return false
                    val published = runCatching { putBody.toPublicKeySet() }.getOrNull() ?: return false
                    if (!putResponse.isSuccessful || !MessageDigest.isEqual(published.hash(), ownKeys.hash())) {
                        return false
                    }
                    val reloaded = reloadCustody(relayDomain, participantId)
                    val state = reloaded.status
                    reloaded.keySet?.let {
                        it.receivePrivatePkcs8.fill(0)
                        it.signingPrivatePkcs8.fill(0)
                    }
                    if (state == CustodyState.Ready && throttle != null) {
                        throttle.clear(throttleKey)
                    }
                    return state == CustodyState.Ready
                }
                else -> return false
            }
        } finally {
            // Private key material never outlives this call
            custody.keySet?.let {
                it.receivePrivatePkcs8.fill(0)
                it.signingPrivatePkcs8.fill(0)
            }
        }
    }

    /**
     * Deletes the MediaStore entry only while is_pending is 1, so an entry already made visible is
     * not removed. A null uri does nothing, and failures are reported, not thrown.
     */
    fun deletePendingMediaEntry(resolver: ContentResolver, uri: Uri?) {
        if (uri == null) return
        try {
            resolver.delete(uri, "is_pending = ?", arrayOf("1"))
        } catch (e: Exception) {
            reportBrowseIssue("remote_browse_pending_cleanup_failed")
        }
    }

    /**
     * Runs one import attempt and turns failures into outcomes: IOException and other exceptions
     * give Transient, cancellation is rethrown, and AutoGrantAnomalyException gives Refused. A
     * refused digest is stored, so importContactDeviceGrant answers Refused for the same envelope
     * without opening it again.
     */
    suspend fun importGrantGuarded(
        anomalyLog: GrantAnomalyLog,
        onAnomaly: (String) -> Unit,
        attempt: suspend () -> GrantImportOutcome
    ): GrantImportOutcome {
        try {
            return attempt()
        } catch (e: IOException) {
            return GrantImportOutcome.Transient
        } catch (e: CancellationException) {
            throw e
        } catch (anomaly: AutoGrantAnomalyException) {
            val digest = anomaly.detail
            if (digest != null) {
                anomalyLog.refusedDigests.add(digest)
            }
            // An anomaly without a digest uses "-", so all digest-less anomalies of one kind share
            // a single key and only the first one reaches onAnomaly.
            val kind = anomaly.anomalyCause
            // Each kind/envelope pair is surfaced only once
            if (anomalyLog.surfacedKinds.add(kind + "\u001f" + (digest ?: "-"))) {
                onAnomaly(kind)
            }
            return GrantImportOutcome.Refused
        } catch (e: Exception) {
            return GrantImportOutcome.Transient
        }
    }

    /**
     * True only when value equals the text UUID.toString produces: lowercase, dashed and
     * zero-padded. Uppercase text, short groups and null all give false.
     */
    fun isCanonicalUuid(value: String?): Boolean =
        runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    /**
     * Keeps the last path segment and trims it. An empty result, ".", ".." or a NUL throws
     * IllegalArgumentException. "dir/ a.txt " gives "a.txt".
     */
    fun sanitizeFileName(value: String): String {
        val name = File(value).name.trim()
        require(name.isNotEmpty() && name != "." && name != ".." && !name.contains('\u0000'))
        return name
    }

    /**
     * True only when the value already equals its sanitized form, so " a.txt" and "dir/a.txt" both
     * give false.
     */
    fun isSanitizedFileName(value: String): Boolean =
        runCatching { sanitizeFileName(value) == value }.getOrDefault(false)

    /**
     * Compares the parsed UUID values after trimming, so case does not matter. Text that does not
     * parse gives false.
     */
    fun sameUuid(a: String, b: String): Boolean =
        runCatching { UUID.fromString(a.trim()) == UUID.fromString(b.trim()) }.getOrDefault(false)

    /**
     * A canceling batch may be dropped locally only when its admission is fresh,
     * cancelingBatchTarget accepts the rows, and every row is still queued and untouched: no ack,
     * no delivery, no dismissal, a local file still present, no recipient user and no relay
     * attempt.
     */
    fun canDiscardCancelingBatch(marker: ManualTransferBatchMarker, rows: List<OutboxItem>): Boolean {
        if (!marker.freshAdmission || cancelingBatchTarget(marker, rows) == null) return false
        return rows.all {
            it.status == "queued" && !it.locallyDismissed && it.ackCount == 0 &&
                it.deliveredAtUtc == null && it.localPath != null &&
                it.targetRecipientUserId == null && it.relayOutcome == "not_attempted"
        }
    }

    /**
     * All three fields must match; a different generation with the same session id and account
     * counts as a different session.
     */
    fun sameSession(first: ClipboardSessionIdentity, second: ClipboardSessionIdentity): Boolean =
        first.generation == second.generation &&
            first.sessionId == second.sessionId &&
            first.accountId == second.accountId

    /**
     * Blank ids return without calling onFailure. 404 and 409 are not reported. Other statuses, a
     * 10 s timeout and exceptions go to onFailure, and only cancellation is thrown.
     */
    suspend fun deleteGrantEntry(
        accountId: String,
        deviceId: String,
        entryId: String,
        gateway: ContactGrantGateway,
        onFailure: (String) -> Unit
    ) {
        if (accountId.isBlank() || deviceId.isBlank() || entryId.isBlank()) return
        try {
            val response = withTimeout(10_000L) { gateway.deleteEntry(accountId, deviceId, entryId) }
            response.errorBody()?.close()
            if (!response.isSuccessful && response.code() != 404 && response.code() != 409) {
                onFailure("http_" + response.code())
            }
        } catch (e: TimeoutCancellationException) {
            onFailure("timeout")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onFailure("exception_" + e.javaClass.simpleName)
        }
    }

    /**
     * Checks the server's binding for a batch sent between this account's own devices. Any
     * exception inside, such as a bad timestamp, an identity check, key decoding or
     * admission.verify, gives false. The cheap field checks run first, then item order, key sets,
     * and finally each admission.
     */
    fun verifyOwnBatchBinding(
        binding: ManualOwnBatchAdmittedBinding,
        marker: ManualTransferBatchMarker,
        receiver: String,
        relay: String,
        participant: String,
        device: String,
        own: ContactClipboardPublicKeySet,
        admissions: List<ManualTransferAdmission>,
        nowEpochSeconds: Long
    ): Boolean = runCatching {
        if (binding.apiVersion != 1 || binding.relay != relay) return@runCatching false
        val clientBatchId = marker.clientBatchId
        val count = marker.itemCount
        // The status must be preparing or committed, the expiry strictly after now, the key
        // revision positive, and both the item and admission counts equal to itemCount.
        if (binding.clientBatchId != clientBatchId ||
            binding.receiverDeviceId != receiver ||
            binding.status !in setOf("preparing", "committed") ||
            binding.receiverKeyRevision <= 0L ||
            Instant.parse(binding.expiresAtUtc).epochSecond <= nowEpochSeconds ||
            binding.items.size != count ||
            admissions.size != count
        ) {
            return@runCatching false
        }
        // The indexes must be 0 up to count - 1 in this exact order, so [0, 2, 1] fails.
        if (binding.items.map { it.index } != (0 until count).toList()) return@runCatching false
        ManualTransferCrypto.validateIdentity(binding.batchId)
        val senderKeys = binding.sender.publicKeySet(relay)
        val recipientKeys = binding.recipient.publicKeySet(relay)
        // Both the sender and recipient key sets must belong to this participant and hash to the
        // own set, which limits the binding to this account's own devices.
        if (senderKeys.participantId != participant ||
            recipientKeys.participantId != participant ||
            !senderKeys.hash().contentEquals(own.hash()) ||
            !recipientKeys.hash().contentEquals(own.hash())
        ) {
            return@runCatching false
        }
        val receiverPublicHash = ManualTransferCrypto.toBase64(
            ManualTransferCrypto.sha256(ManualTransferCrypto.decodeBase64Fixed(65, binding.receiverPublicKey))
        )
        // Each admission is verified against the own keys, and a throw gives false. Its context is
        // then matched field by field with the binding and with the operation id
        // queued_<clientBatchId>_<index>, the same form cancelingBatchTarget expects. all stops at
        // the first mismatch.
        admissions.withIndex().all { (index, admission) ->
            admission.verify(own)
            val context = admission.context
            val operationId = "queued_" + clientBatchId + "_" + index
            binding.items[index].admissionDigest == admission.digest() &&
                context.relay == relay &&
                context.operationId == operationId &&
                context.senderAccount == participant &&
                context.receiverAccount == participant &&
                context.senderDeviceBinding == ManualTransferCrypto.senderDeviceId(relay, participant, device, operationId) &&
                context.clientBatchId == clientBatchId &&
                context.batchIndex == index &&
                context.receiverDevice == receiver &&
                context.expiresAt > nowEpochSeconds &&
                context.senderEpoch == binding.sender.epoch &&
                context.receiverEpoch == binding.recipient.epoch &&
                context.receiverKeyId == binding.recipient.keySetId &&
                context.receiverKeyHash == binding.recipient.keySetHash &&
                context.receiverPublicHash == receiverPublicHash &&
                context.receiverKeyRevision == binding.receiverKeyRevision
        }
    }.getOrDefault(false)

    /**
     * Errors while reporting are swallowed, so the cleanup paths that call this never fail because
     * of reporting.
     */
    fun reportBrowseIssue(reason: String) {
        try {
            Sentry.withScope(SentryEventReporter(reason, 12))
        } catch (e: Exception) {
        }
    }

    /**
     * The reason code wins and is trimmed and lowercased first, so " Folder_Not_Served" gives
     * NOT_HERE. Unknown codes fall through to the message checks below.
     */
    fun classifyBrowseFailure(message: String, reasonCode: String?): BrowseFailureKind {
        when (reasonCode?.trim()?.lowercase(Locale.ROOT)) {
            "agent_update_required" -> return BrowseFailureKind.DEFINITIVE
            "folder_not_served" -> return BrowseFailureKind.NOT_HERE
            "folder_access_denied" -> return BrowseFailureKind.TERMINAL
            "folder_not_found" -> return BrowseFailureKind.TERMINAL
            "device_session_mismatch" -> return BrowseFailureKind.TERMINAL
            "folder_browse_off" -> return BrowseFailureKind.DEFINITIVE
            "folder_e2e_needs_remote_access" -> return BrowseFailureKind.DEFINITIVE
            "remote_browse_requires_pro" -> return BrowseFailureKind.PRO_REQUIRED
        }
        // This is the exact Pro text that remoteBrowseDeniedMessage produces.
        if (message == "Remote Files requires Pro. Upgrade your plan to browse this computer.") {
            return BrowseFailureKind.PRO_REQUIRED
        }
        // The not-synced wording counts only when there is no reason code; with an unknown code
        // the message goes on to the later checks.
        if (reasonCode.isNullOrBlank() &&
            (message.contains("not synced on this device") || message.contains("cannot be browsed"))
        ) {
            return BrowseFailureKind.NOT_HERE
        }
        if (message.contains("no longer exists") || message.contains("Folder access was removed")) {
            return BrowseFailureKind.TERMINAL
        }
        if (message.contains("end-to-end encrypted") || message.contains("must update Foldpair")) {
            return BrowseFailureKind.DEFINITIVE
        }
        // Anything not matched above is TRANSIENT.
        return BrowseFailureKind.TRANSIENT
    }

    /**
     * Drops a prepared grant only when its join request is neither among the pending requests
     * (compared after canonicalParticipantId) nor found on the server (status 404). Any other
     * status, such as 200 or 500, keeps the grant. It returns true only after onGone has run.
     */
    suspend fun discardGrantIfRequestGone(
        grant: PreparedContactDeviceGrant,
        pendingRequests: List<PendingJoinRequest>,
        fetchStatus: suspend (String) -> Int,
        onGone: () -> Unit
    ): Boolean {
        val joinRequestId = ManualTransferCrypto.canonicalParticipantId(grant.grant.joinRequestId)
        for (request in pendingRequests) {
            if (ManualTransferCrypto.canonicalParticipantId(request.joinRequestId) == joinRequestId) {
                return false
            }
        }
        if (fetchStatus(joinRequestId) != 404) return false
        onGone()
        return true
    }

    /**
     * A hold reason wins and uses its own message. Otherwise the text comes from reasonCode plus a
     * tag: rate_limited with 429 gives "The relay is busy. Wait a moment and retry. [rate_limited;
     * HTTP 429]", and with no reason or status the text ends "[publish_unconfirmed]".
     */
    fun publishFailureMessage(attempt: ClipboardPublishAttempt): String {
        attempt.holdReason?.let { return it.userMessage() }
        val reason = attempt.reasonCode ?: "publish_unconfirmed"
        val message = when (reason) {
            "legacy_relay_binding_missing" ->
                "An old request has no matching relay identity and was not retried. Its delivery remains unconfirmed; select the item again for a new send."
            "rate_limited" ->
                "The relay is busy. Wait a moment and retry."
            "access_denied" ->
                "A selected device is no longer available to this account. Refresh Devices and select the target again."
            "session_expired" ->
                "The sign-in session expired. Sign in again before sending."
            "request_rejected" ->
                "The relay rejected this clipboard item. Refresh the target and select the item again."
            "legacy_plaintext_blocked" ->
                "An old unencrypted request was discarded locally; its delivery was not confirmed. Select the item again to send it encrypted."
            "client_event_conflict" ->
                "This send ID was already used. Close this send and select the clipboard item again."
            "payload_too_large" ->
                "This clipboard item exceeds the relay limit. Select a smaller image."
            "clipboard_disabled" ->
                "Clipboard is turned off for this phone. Turn on Receive clipboard for this phone in Devices and retry."
            else ->
                "The relay has not confirmed this send. Check the connection and retry; the same encrypted request will be reused."
        }
        val status = attempt.httpStatus?.let { "; HTTP $it" } ?: ""
        return "$message [$reason$status]"
    }

    /**
     * Writes to a sibling "<name>.part", syncs it, then renames it, so "x.bin" is staged as
     * "x.bin.part". An existing destination throws IllegalStateException before any write. The
     * finally deletes the part file; after a good rename there is nothing left to delete, and
     * after a failure the partial file goes.
     */
    fun stageFile(destination: File, input: InputStream) {
        val part = File(destination.parentFile, destination.name + ".part")
        try {
            input.use {
                if (destination.exists()) {
                    throw IllegalStateException("A transfer staging ID must be unique")
                }
                FileOutputStream(part).use { output ->
                    input.copyTo(output)
                    // Syncing before the rename makes the bytes reach storage before the final
                    // name appears.
                    output.fd.sync()
                }
            }
            if (!part.renameTo(destination)) {
                throw IOException("Could not finish local staging")
            }
        } finally {
            part.delete()
        }
    }

    /**
     * Gives Withdrawn on success, on 404, or on a 409 whose status is denied, cancelled or
     * expired, and AlreadyApproved on a 409 with status approved. Anything else gives Failed after
     * onFailure with no_request, http_<code>, timeout or transport.
     */
    suspend fun withdrawJoinRequest(
        joinRequestId: String,
        gateway: ContactGrantGateway,
        onFailure: (String) -> Unit
    ): JoinRequestWithdrawal {
        val compactId = joinRequestId.replace("-", "")
        if (compactId.isBlank()) {
            onFailure("no_request")
            return JoinRequestWithdrawal.Failed
        }
        try {
            val response = withTimeout(10_000L) { gateway.withdrawJoinRequest(compactId) }
            // Only a 409 body is parsed, and only up to 1024 bytes; asking for 1025 shows when it
            // is larger, and larger bodies are ignored. use closes the error body whatever the
            // status.
            val status = response.errorBody()?.use { body ->
                if (response.code() == 409) {
                    val source = body.source()
                    source.request(1025L)
                    if (source.buffer.size <= 1024L) {
                        runCatching {
                            JsonParser.parseString(source.buffer.readUtf8()).asJsonObject.get("status")?.asString
                        }.getOrNull()
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            if (response.isSuccessful || response.code() == 404) {
                return JoinRequestWithdrawal.Withdrawn
            }
            if (response.code() == 409 && status in setOf("denied", "cancelled", "expired")) {
                return JoinRequestWithdrawal.Withdrawn
            }
            if (response.code() == 409 && status == "approved") {
                return JoinRequestWithdrawal.AlreadyApproved
            }
            onFailure("http_" + response.code())
            return JoinRequestWithdrawal.Failed
        } catch (e: TimeoutCancellationException) {
            onFailure("timeout")
            return JoinRequestWithdrawal.Failed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onFailure("transport")
            return JoinRequestWithdrawal.Failed
        }
    }

    /**
     * The digest must be non-blank and equal. The sender is checked with isSameAccount, so a null
     * or whitespace-padded id fails.
     */
    fun matchesExpectedSender(
        expectedDigest: String,
        expectedSenderUserId: String,
        digest: String?,
        senderUserId: String?
    ): Boolean =
        expectedDigest.isNotBlank() && expectedDigest == digest && isSameAccount(expectedSenderUserId, senderUserId)

    /**
     * With no hidden ids the same list object is returned rather than a filtered copy.
     */
    fun visibleContacts(contacts: List<Contact>, hiddenIds: Set<String>): List<Contact> {
        if (hiddenIds.isEmpty()) return contacts
        return contacts.filter { it.contactUserId !in hiddenIds }
    }

    /**
     * A null failure, and any type not matched, becomes invalid_participant. Only
     * network_unavailable passes true as the third argument.
     */
    fun toResolutionError(failure: SourceProvider?): SyncFailure =
        when (failure) {
            is IdleSource -> SyncFailure("network_unavailable", null, true)
            is DefaultSource -> SyncFailure("session_changed", null, false)
            else -> SyncFailure("invalid_participant", null, false)
        }

    @Throws(IOException::class)
    fun sha256Of(file: File, ensureActive: () -> Unit): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        ensureActive()
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(65536)
            try {
                while (true) {
                    ensureActive()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            } finally {
                buffer.fill(0)
            }
        }
        return digest.digest()
    }

    /**
     * The steps run in order: refuse a known digest, build the grant (integrity), check the join
     * request and verify it (binding), open the local key set (open), then confirm active, save,
     * and compare the saved hash (custody_save). A join request id comes back only with Imported.
     */
    suspend fun importContactDeviceGrant(
        response: ContactClipboardDeviceGrantResponse,
        context: DeviceGrantContext,
        anomalyLog: GrantAnomalyLog,
        privateKey: () -> PrivateKey?,
        confirmActive: suspend () -> Boolean,
        saveKeys: suspend (ContactClipboardLocalKeySet) -> ContactKeyCustodyLoadResult?,
        shouldSurfaceAnomaly: suspend () -> Boolean,
        expectedJoinRequestId: String?
    ): Pair<GrantImportOutcome, String?> {
        val envelopeDigest = response.envelopeDigest
        if (envelopeDigest != null && anomalyLog.refusedDigests.contains(envelopeDigest)) {
            return GrantImportOutcome.Refused to null
        }
        // Build failures raise an integrity anomaly outside the try below, so they reach the
        // caller whatever shouldSurfaceAnomaly says.
        val grant = try {
            ContactClipboardGrant(response)
        } catch (e: IllegalArgumentException) {
            throw AutoGrantAnomalyException("integrity", envelopeDigest)
        } catch (e: GeneralSecurityException) {
            throw AutoGrantAnomalyException("integrity", envelopeDigest)
        }
        val keys = try {
            if (expectedJoinRequestId != null && !sameUuid(response.joinRequestId, expectedJoinRequestId)) {
                throw AutoGrantAnomalyException("binding", envelopeDigest)
            }
            try {
                grant.verify(
                    context.relay,
                    context.participant,
                    response.joinRequestId,
                    context.deviceId,
                    context.devicePublic,
                    context.keys,
                    context.timestamp
                )
            } catch (e: IllegalArgumentException) {
                throw AutoGrantAnomalyException("binding", envelopeDigest)
            } catch (e: GeneralSecurityException) {
                throw AutoGrantAnomalyException("binding", envelopeDigest)
            }
            try {
                // A missing private key gives Transient, not an anomaly, and this return leaves
                // the whole function.
                val key = privateKey() ?: return GrantImportOutcome.Transient to null
                // No person compares a code on this automatic path: the code is the one derived
                // from the transcript verify checked above.
                grant.openLocalKeySet(context.keys, key, app.clipboard.CryptoHelpers.shortAuthString(grant.transcript))
            } catch (e: IllegalArgumentException) {
                throw AutoGrantAnomalyException("open", envelopeDigest)
            } catch (e: GeneralSecurityException) {
                throw AutoGrantAnomalyException("open", envelopeDigest)
            }
        } catch (anomaly: AutoGrantAnomalyException) {
            // Binding and open anomalies are rethrown only when shouldSurfaceAnomaly agrees.
            // Otherwise the result is Transient, and the digest is not recorded because
            // importGrantGuarded never sees the exception.
            if (shouldSurfaceAnomaly()) throw anomaly
            return GrantImportOutcome.Transient to null
        }
        try {
            if (!confirmActive()) return GrantImportOutcome.Transient to null
            // A null save gives NotAttempted. A saved state that is not Ready, or whose hash
            // differs, always throws custody_save. Either way the finally zeroes the opened
            // private keys.
            val saved = saveKeys(keys) ?: return GrantImportOutcome.NotAttempted to null
            val savedHash = saved.keySet?.publicKeySet?.hash()
            if (saved.status != CustodyState.Ready || savedHash == null ||
                !MessageDigest.isEqual(savedHash, context.keys.hash())
            ) {
                throw AutoGrantAnomalyException("custody_save", envelopeDigest)
            }
            return GrantImportOutcome.Imported to grant.wire.joinRequestId
        } finally {
            keys.receivePrivatePkcs8.fill(0)
            keys.signingPrivatePkcs8.fill(0)
        }
    }

    /**
     * An exact match against the seven codes; case and whitespace count.
     */
    fun isTerminalOfferCode(code: String): Boolean =
        code in setOf(
            "invalid_signature",
            "key_changed",
            "not_found",
            "offer_expired",
            "wrong_account",
            "not_shared",
            "upgrade_required"
        )

    /**
     * True only for a 409 with a non-blank expected id, a body of at most 1024 UTF-8 bytes, and
     * string fields code invite_expired, status expired and inviteId equal to the expected id. A
     * missing field throws inside runCatching and gives false.
     */
    fun isExpiredInviteConflict(status: Int, body: String, expectedInviteId: String): Boolean {
        if (status != 409 || expectedInviteId.isBlank()) return false
        if (body.toByteArray(Charsets.UTF_8).size > 1024) return false
        return runCatching {
            val root = JsonParser.parseString(body).asJsonObject
            listOf("code", "status", "inviteId").all {
                root.get(it).isJsonPrimitive && root.get(it).asJsonPrimitive.isString
            } &&
                root.get("code").asString == "invite_expired" &&
                root.get("status").asString == "expired" &&
                root.get("inviteId").asString == expectedInviteId
        }.getOrDefault(false)
    }

    /**
     * A null body is parsed as an empty string. A non-object root, or a code that is not a string,
     * gives false.
     */
    fun isDeviceApprovalRequired(status: Int, body: String?): Boolean {
        if (status != 409) return false
        return runCatching {
            val root = JsonParser.parseString(body ?: "")
            val code = if (root.isJsonObject) root.asJsonObject.get("code") else null
            code != null && code.isJsonPrimitive && code.asJsonPrimitive.isString &&
                code.asString == "manual_e2e_device_approval_required"
        }.getOrDefault(false)
    }

    /**
     * retryable must be present and explicitly false, so {"code":"not_found"} with no retryable
     * field gives false.
     */
    fun isPermanentNotFound(body: String): Boolean =
        runCatching {
            val root = JsonParser.parseString(body)
            if (root.isJsonObject) {
                val code = root.asJsonObject.get("code")
                val retryable = root.asJsonObject.get("retryable")
                code != null && code.isJsonPrimitive && code.asJsonPrimitive.isString &&
                    code.asString == "not_found" &&
                    retryable != null && retryable.isJsonPrimitive && retryable.asJsonPrimitive.isBoolean &&
                    !retryable.asBoolean
            } else {
                false
            }
        }.getOrDefault(false)

    /**
     * Only the reasonCode field is read; a code field holding the same value does not count.
     */
    fun isCollaboratorLimitReached(status: Int?, body: String?): Boolean {
        if (status == null || status != 409 || body.isNullOrBlank()) return false
        val root = runCatching {
            JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject
        }.getOrNull() ?: return false
        val reasonCode = root.get("reasonCode")?.takeIf { it.isJsonPrimitive }?.asString
        return reasonCode == "collaborator_limit_reached"
    }

    /**
     * A null or invalid body throws during parsing, and runCatching turns that into false.
     */
    fun isRekeyRequired(body: String?): Boolean =
        runCatching {
            val root = JsonParser.parseString(body)
            if (root.isJsonObject) {
                val code = root.asJsonObject.get("code")
                code != null && code.isJsonPrimitive && code.asJsonPrimitive.isString &&
                    code.asString == "rekey_required"
            } else {
                false
            }
        }.getOrDefault(false)

    /**
     * Same rules as isRekeyRequired, matching keyset_conflict instead.
     */
    fun isCustodyConflict(body: String?): Boolean =
        runCatching {
            val root = JsonParser.parseString(body)
            if (root.isJsonObject) {
                val code = root.asJsonObject.get("code")
                code != null && code.isJsonPrimitive && code.asJsonPrimitive.isString &&
                    code.asString == "keyset_conflict"
            } else {
                false
            }
        }.getOrDefault(false)

    /**
     * A success with null entries becomes an empty list. A failure without error text gets a
     * default message, and its reasonCode is passed on unchanged.
     */
    fun toBrowseResult(result: BrowseStatus): RemoteBrowseResult<List<BrowseEntry>> =
        if (result.ok) {
            RemoteBrowseSuccess(result.entries ?: emptyList())
        } else {
            RemoteBrowseFailure(result.error ?: "The device rejected the request", result.reasonCode)
        }

    /**
     * Examples: 404 gives manual_e2e_upgrade_or_key_approval_required, 503 gives
     * manual_e2e_control_unavailable, and 400 or 409 give manual_e2e_control_refused.
     */
    fun manualE2eStatusCode(status: Int): String =
        when {
            status == 428 || status == 404 -> "manual_e2e_upgrade_or_key_approval_required"
            status == 401 -> "manual_e2e_session_rejected"
            status == 403 -> "manual_e2e_authorization_required"
            // control_unavailable is in the retryable set of isPermanentManualE2eFailure and
            // control_refused is not. So, raised as a ClipboardSecurityException, other unlisted statuses
            // count as permanent.
            status == 408 || status == 429 -> "manual_e2e_control_unavailable"
            status in 500..599 -> "manual_e2e_control_unavailable"
            else -> "manual_e2e_control_refused"
        }

    /**
     * The failure a participant lookup that did not resolve ends in: no signed-in user
     * (NullSource), the participant could not be fetched (IdleSource) or the session changed
     * meanwhile (DefaultSource).
     */
    @JvmStatic
    fun toRelayFailure(source: SourceProvider): SyncFailure =
        when (source) {
            is NullSource -> SyncFailure("session_unavailable", null, false)
            is IdleSource -> SyncFailure("network_unavailable", null, true)
            is DefaultSource -> SyncFailure("session_changed", null, false)
            else -> SyncFailure("invalid_participant", null, false)
        }
}
