/*
 * Turns transfer failures into coded RepositoryException values and decides what happens to the
 * local copy afterwards. Relay HTTP errors go through parseRelayError, thrown exceptions through
 * classifyThrowable, and encryption codes through buildError. Each yields a reason code, a retry
 * flag and English guidance. Stored failure messages that end in a code tag are read back by
 * extractErrorCode, which drives isRetryable, resolveRetention and localizeMessage. The code sets
 * at the top are shared by these methods, so adding a code usually means updating several sets and
 * the message tables together.
 */
package com.pritabex.app.data.repository

import android.content.Context
import com.foldpair.app.R
import com.google.gson.JsonParser
import app.clipboard3.ErrorReporter
import app.clipboard.ClipboardSecurityException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException

/**
 * Holds only fixed tables and functions, and no member keeps state between calls, so calls need no
 * particular order.
 */
object ApiErrorParser {
    // Trailing "[code]" or "[code; HTTP nnn]" tag appended to stored failure messages.
    val errorCodeTagPattern = Regex("""\s*\[([a-z0-9_]+)(?:; HTTP \d{3})?]\s*$""")
    // Leading "Could not send <file>. " prefix; group 1 is the file name.
    val sendFailurePrefixPattern = Regex("""^Could not send (.+?)\. (?=[A-Z])""")

    /**
     * Both codes also appear in userActionCodes, so a send that fails with either one stays
     * retryable rather than becoming permanent.
     */
    val keyWaitCodes = setOf(
        "manual_e2e_account_key_approval_required",
        "manual_e2e_local_key_unavailable",
    )

    // Waits for keys that a reset of this phone's owner key state can repair.
    val repairableErrorCodes = keyWaitCodes

    /**
     * Maps encryption reason codes to their English guidance. Every key is also accepted from
     * relay bodies through knownErrorCodes. Every key not listed in userActionCodes becomes a
     * permanent failure code, so adding an entry here also changes retry behaviour. buildError
     * relies on this map holding manual_e2e_security_check_failed for its fallback.
     */
    val messagesByCode = mapOf(
        "manual_e2e_device_approval_required" to
            "A device is not confirmed for encrypted transfers. Check confirmation requests on the participating devices, then retry.",
        "manual_e2e_control_unavailable" to
            "Encrypted file transfer setup is temporarily unavailable. Wait a moment, then retry.",
        "manual_e2e_upgrade_or_key_approval_required" to
            "Encrypted file transfer setup is unavailable. Check Foldpair updates and encryption-key confirmation on the participating devices before retrying.",
        "manual_e2e_session_rejected" to
            "The relay could not authorize this session. Check sign-in before retrying.",
        "manual_e2e_authorization_required" to
            "Encrypted file transfer is not authorized. Check the selected recipient and device permissions.",
        "manual_e2e_recipient_upgrade_required" to
            "The recipient is not ready for encrypted file transfers. Update and set up Foldpair on the receiving device, then retry.",
        "manual_e2e_relay_upgrade_required" to
            "Encrypted file transfers require compatible Foldpair versions. Check for updates before retrying.",
        "manual_e2e_wrong_recipient" to
            "The encrypted transfer does not match the selected recipient. Check the recipient before sending again.",
        "manual_e2e_key_changed" to
            "Encryption keys changed. Review encryption-key status and the recipient's security before sending again.",
        "manual_e2e_contact_security_review_required" to
            "In Files, tap Send file, then Check security for this contact. Review the security code before retrying.",
        "manual_e2e_account_key_approval_required" to
            "Waiting for your other signed-in device to come online and sync encryption keys. Once it connects, try sending again.",
        "manual_e2e_local_key_unavailable" to
            "Encryption keys on this phone are still syncing. Open Foldpair on another signed-in device and try again.",
        "manual_e2e_session_changed" to
            "The sign-in session changed. This retained send cannot be sent by another account.",
        "manual_e2e_control_refused" to
            "Encrypted file transfer setup was refused. Check the selected recipient and encryption-key status.",
        "manual_e2e_security_check_failed" to
            "The encrypted transfer failed a security check. Check encryption-key status and the selected recipient before sending again.",
        "manual_e2e_retry_binding_changed" to
            "The retained send no longer matches its original encryption settings. Check encryption-key status; this attempt cannot be replayed with different keys.",
        "manual_e2e_retry_state_unavailable" to
            "The original encrypted send state is unavailable. Keep this attempt and check local storage before sending again.",
        "manual_e2e_retry_payload_unavailable" to
            "The retained encrypted file is unavailable or changed. Keep this attempt and check local storage before sending again.",
        "manual_e2e_sign_in_required" to
            "Sign in again on this phone before sending files.",
    )

    // Encryption codes that do not make a failed send permanent.
    val userActionCodes = setOf(
        "manual_e2e_device_approval_required",
        "manual_e2e_contact_security_review_required",
        "manual_e2e_recipient_upgrade_required",
        "manual_e2e_relay_upgrade_required",
        "manual_e2e_control_unavailable",
        "manual_e2e_upgrade_or_key_approval_required",
        "manual_e2e_local_key_unavailable",
        "manual_e2e_account_key_approval_required",
        "manual_e2e_session_rejected",
    )

    /**
     * A tag carrying any of these codes makes isRetryable return false. The set is the explicit
     * list plus every encryption code that is not a user-action code. For example,
     * manual_e2e_key_changed ends up permanent, while manual_e2e_session_rejected does not because
     * it is in userActionCodes.
     */
    val permanentFailureCodes = setOf(
        "source_permission_lost",
        "source_unavailable",
        "source_unreadable",
        "staging_failed",

        "session_expired",
        "session_changed",
        "device_session_mismatch",
        "device_ownership_mismatch",
        "sender_device_not_found",
        "receiver_device_not_found",
        "device_not_found",

        "access_denied",

        "client_transfer_id_conflict",
        "transfer_conflict",
        "self_recipient",
        "ambiguous_recipient",
        "request_rejected",
        "transfer_daily_limit_reached",

        "upload_limit_exceeded",
        "max_upload_size_exceeded",

    ) + (messagesByCode.keys - userActionCodes)

    // Codes accepted from a relay error body.
    val knownErrorCodes = setOf(
        "device_session_mismatch",
        "device_ownership_mismatch",
        "sender_device_not_found",
        "receiver_device_not_found",
        "client_transfer_id_conflict",
        "self_recipient",
        "ambiguous_recipient",
        "transfer_daily_limit_reached",
        "upload_limit_exceeded",
        "max_upload_size_exceeded",
        "manual_transfer_in_progress",
        "relay_storage_full",
        "insufficient_storage",
        "storage_quota_exceeded",
    ) + messagesByCode.keys

    /**
     * parseRelayError marks these codes retryable even when the HTTP status alone would not, e.g.
     * manual_transfer_in_progress arriving with a 409.
     */
    val transientCodes = setOf(
        "manual_transfer_in_progress",
        "relay_storage_full",
    )

    /**
     * Reads only a tag at the very end of the message, after optional whitespace. "Could not send
     * a.txt. The relay timed out. [network_timeout; HTTP 408]" yields network_timeout. A null
     * message, a tag in the middle, or a code with capitals or hyphens yields null.
     */
    fun extractErrorCode(message: String?): String? =
        message?.let { errorCodeTagPattern.find(it)?.groupValues?.get(1) }

    /**
     * Compares the extracted tag exactly, so a null message or any other code returns false.
     */
    fun isDailyLimitReached(message: String?): Boolean =
        extractErrorCode(message) == "transfer_daily_limit_reached"

    /**
     * Branches are tried top to bottom and the first match wins, so their order is the policy.
     * When isFailure is set and the status is failed, the copy is deleted even if the relay
     * accepted the send. Failing that, an accepted or ambiguous relay outcome keeps the copy.
     * Everything that reaches the else branch is retained, including failed sends that can still
     * be retried.
     */
    fun resolveRetention(
        status: String,
        retryable: Boolean,
        errorMessage: String?,
        relayOutcome: RelayOutcome,
        isFailure: Boolean,
    ): TransferRetentionPolicy.CleanupAction = when {

        isFailure && status == "failed" ->
            TransferRetentionPolicy.CleanupAction.Delete

        // Reached only when the first branch did not match, so an accepted or ambiguous outcome
        // keeps the local copy whatever the status or message.
        relayOutcome == RelayOutcome.Accepted ||
            relayOutcome == RelayOutcome.Ambiguous ->
            TransferRetentionPolicy.CleanupAction.Retain

        // A queued entry whose relay outcome is neither accepted nor ambiguous has its copy
        // deleted.
        status == "queued" ->
            TransferRetentionPolicy.CleanupAction.Delete

        // relayStored is passed as false here, so a daily-limit tag counts as permanent. With
        // retryable=true and "[transfer_daily_limit_reached]", isRetryable returns false and the
        // result is Delete.
        status == "failed" &&
            !isRetryable(errorMessage, retryable, false) ->
            TransferRetentionPolicy.CleanupAction.Delete

        else -> TransferRetentionPolicy.CleanupAction.Retain
    }

    // A retryable failure stays retryable unless its message carries a permanent failure code tag.
    fun isRetryable(errorMessage: String?, retryable: Boolean, relayStored: Boolean): Boolean {
        // The caller's flag is a hard gate: no tag can make a non-retryable failure retryable.
        if (!retryable) return false
        // With relayStored set, a daily-limit tag stays retryable even though
        // transfer_daily_limit_reached is in permanentFailureCodes. This check must stay before
        // the scan below, or the scan would win.
        if (relayStored && isDailyLimitReached(errorMessage)) return true
        // Matches "[code]" or "[code;" anywhere in the message, not only in the trailing tag, and
        // only whole codes. "[source_unavailable; HTTP 404]" matches, while
        // "[source_unavailable_x]" does not. A null message matches nothing and stays retryable.
        return permanentFailureCodes.none { code ->
            errorMessage?.contains("[$code]") == true ||
                errorMessage?.contains("[$code;") == true
        }
    }

    // Unknown codes fall back to the security check failure.
    fun buildError(
        httpStatusCode: Int?,
        message: String?,
    ): RepositoryException {
        // The message argument is treated as a reason code, not as text. A null or unrecognised
        // value becomes manual_e2e_security_check_failed, which keeps the getValue below from
        // throwing. Only manual_e2e_control_unavailable is marked retryable, so every other
        // encryption code yields retryable=false regardless of the HTTP status.
        val key = message.takeIf { it in messagesByCode } ?: "manual_e2e_security_check_failed"
        return RepositoryException(
            reasonCode = key,
            retryable = key == "manual_e2e_control_unavailable",
            guidance = messagesByCode.getValue(key),
            httpStatusCode = httpStatusCode,
        )
    }

    fun parseRelayError(statusCode: Int, errorBody: String?): RepositoryException {
        // Any parse problem (null or empty body, invalid JSON, or a root that is not an object)
        // leaves relayCode null instead of throwing. Fields are checked in the order reasonCode,
        // reason, code, error, status. The first primitive value that is a known code wins, so
        // {"error":"self_recipient","status":"bad"} gives self_recipient. The inner runCatching
        // keeps one unreadable field from discarding the rest.
        val relayCode = runCatching {
            val json = JsonParser.parseString(errorBody.orEmpty()).asJsonObject
            sequenceOf("reasonCode", "reason", "code", "error", "status")
                .mapNotNull { key ->
                    runCatching { json.get(key)?.takeIf { it.isJsonPrimitive }?.asString }.getOrNull()
                }
                .firstOrNull { it in knownErrorCodes }
        }.getOrNull()
        // A code found in the body always beats the status. Storage codes collapse to
        // relay_storage_full so one message and one string resource cover all three. Without a
        // body code, the status decides: 413 gives upload_limit_exceeded, 502 gives
        // relay_unavailable, and 507 gives relay_storage_full because it is matched before the 5xx
        // range. Any unlisted status such as 400 gives request_rejected.
        val reasonCode = relayCode
            ?.let { if (it in storageFullCodes) "relay_storage_full" else it }
            ?: when (statusCode) {
                401 -> "session_expired"
                403 -> "access_denied"
                404 -> "device_not_found"
                408 -> "network_timeout"
                409 -> "transfer_conflict"
                413 -> "upload_limit_exceeded"
                429 -> "rate_limited"
                507 -> "relay_storage_full"
                in 500..599 -> "relay_unavailable"
                else -> "request_rejected"
            }
        // Encryption codes leave through buildError, so their retry flag ignores the HTTP status.
        // A 503 carrying manual_e2e_key_changed is not retryable.
        if (reasonCode in messagesByCode)
            return buildError(statusCode, reasonCode)
        // Several codes share one text. Among the codes that can reach this point, only
        // request_rejected, which comes from the status fallback, lands in the generic else
        // message.
        val message = when (reasonCode) {
            "session_expired" -> "Sign in again on this phone, then retry."
            "device_session_mismatch" -> "Sign in again on this phone, then retry."
            "device_ownership_mismatch",
            "access_denied" ->
                "This phone or the selected device is not authorized for this account. Check sign-in and refresh Devices before sending again."
            "sender_device_not_found" -> "Sign in again on this phone, then retry."
            "receiver_device_not_found",
            "device_not_found" ->
                "The selected device is no longer available. Refresh Devices and select a valid target."
            "client_transfer_id_conflict" ->
                "This send ID was already used for different content. Remove this attempt and select the file again."
            "transfer_conflict" ->
                "The relay refused this send. Remove this attempt and send the file again."
            "transfer_daily_limit_reached" ->
                "Today's transfer limit is reached. Upgrade to Pro or send again tomorrow."
            "manual_transfer_in_progress" ->
                "Another transfer is still being finished on the relay. Wait a moment, then retry."
            "self_recipient",
            "ambiguous_recipient" -> "Select one other device and send again."
            "upload_limit_exceeded",
            "max_upload_size_exceeded" ->
                "This file exceeds the upload limit. Select a smaller file or check the account's limit."
            "network_timeout" ->
                "The relay timed out. Retry using this same send ID to avoid a duplicate transfer."
            "rate_limited" ->
                "The relay is busy. Wait a moment, then retry."
            "relay_unavailable" ->
                "The relay is temporarily unavailable. Retry when the connection is restored."
            "relay_storage_full" ->
                "The relay's storage is full, so it cannot accept this file right now. The local copy is retained; retry later."
            else ->
                "The relay rejected this send. Refresh the target and check the account settings before retrying."
        }
        // Retryable when the status signals a timeout, throttling or a server error, or when the
        // code is transient. A 507 is retryable by status, and a 409 with
        // manual_transfer_in_progress by code. A 409 with transfer_conflict is not retryable.
        val retryable = statusCode == 408 ||
            statusCode == 429 ||
            statusCode >= 500 ||
            reasonCode in transientCodes
        // The arguments are positional: reason code, retry flag, guidance, HTTP status, matching
        // the named order used in buildError.
        return RepositoryException(reasonCode, retryable, message, statusCode)
    }

    // Storage codes reported as relay_storage_full.
    val storageFullCodes =
        setOf("relay_storage_full", "insufficient_storage", "storage_quota_exceeded")

    /**
     * A 401 counts whatever the reason code, so an encryption error built from a 401 response also
     * qualifies. device_session_mismatch counts with any status or none.
     */
    fun isAuthFailure(error: RepositoryException): Boolean =
        error.httpStatusCode == 401 || error.reasonCode == "device_session_mismatch"

    /**
     * Checks run in a fixed order and the first hit wins, so reordering them changes which code a
     * given exception receives.
     */
    fun classifyThrowable(error: Throwable, phase: TransferStage): RepositoryException {
        // Cancellation is rethrown instead of classified, so coroutine cancellation keeps
        // propagating rather than being recorded as a failed transfer.
        if (error is CancellationException) throw error
        // Errors that are already classified pass through unchanged, so classifying twice returns
        // the same exception.
        if (error is RepositoryException) return error
        // Checked before the phase rules below, so a storage I/O error stays a retryable
        // send_interrupted even in the Staging phase.
        if (error is StorageIoException) return RepositoryException(
            "send_interrupted",
            true,
            "Sending was interrupted. The local copy is retained; tap Retry to continue.",
            null,
        )
        // The exception carries its own reason code. An unknown code falls back to
        // manual_e2e_security_check_failed inside buildError.
        if (error is ClipboardSecurityException) {
            return buildError(null, error.code)
        }
        if (error is GeneralSecurityException) {
            return buildError(null, "manual_e2e_security_check_failed")
        }
        // Any exception whose message contains one of these phrases becomes a non-retryable
        // session_changed, whatever its type or phase, because this runs before the when below.
        if (
            error.message?.contains("signed-in account changed") == true ||
            error.message?.startsWith("Sign in again") == true ||
            error.message?.contains("another session") == true
        ) {
            return RepositoryException(
                "session_changed",
                false,
                "The sign-in session changed. Sign in again before sending; another account's files will not be sent.",
                null,
            )
        }
        // The foreground-service phase overrides the exception type. The SecurityException and
        // FileNotFoundException checks come before the phase checks, so a FileNotFoundException
        // during Staging yields source_unavailable. A SocketTimeoutException during Staging yields
        // staging_failed. Network codes therefore apply only outside the Source, Staging and
        // ForegroundService phases.
        return when {
            phase == TransferStage.ForegroundService -> RepositoryException(
                "foreground_start_failed",
                true,
                "Android could not start the transfer service. Keep Foldpair open and retry.",
                null,
            )
            // This is java.lang.SecurityException through Kotlin's alias, a different type from
            // the GeneralSecurityException handled above.
            error is SecurityException -> RepositoryException(
                "source_permission_lost",
                false,
                "Android no longer grants access to the selected file. Select it again in the file picker.",
                null,
            )
            error is FileNotFoundException -> RepositoryException(
                "source_unavailable",
                false,
                "The selected file is no longer available. Download it locally and select it again.",
                null,
            )
            phase == TransferStage.Source -> RepositoryException(
                "source_unreadable",
                false,
                "The selected file could not be opened. Download it locally and select it again.",
                null,
            )
            phase == TransferStage.Staging -> RepositoryException(
                "staging_failed",
                false,
                "Could not save a complete local copy. Check free storage and file access, then select the file again.",
                null,
            )
            // SocketTimeoutException is an IOException, so this branch must stay ahead of the next
            // one to keep its own code.
            error is SocketTimeoutException -> RepositoryException(
                "network_timeout",
                true,
                "The relay did not respond in time. Retry; the existing send ID prevents a duplicate transfer.",
                null,
            )
            // Catches any remaining IOException. FileNotFoundException and SocketTimeoutException
            // never reach here because earlier branches take them.
            error is UnknownHostException || error is IOException -> RepositoryException(
                "network_unavailable",
                true,
                "Could not reach the relay. Check the connection and retry the retained local copy.",
                null,
            )
            else -> RepositoryException(
                "transfer_failed",
                true,
                "The transfer could not complete. Retry the retained local copy.",
                null,
            )
        }
    }

    /**
     * Known codes map to a string resource, and several codes share one; sender_device_not_found
     * and device_session_mismatch both use the session-expired text. Codes without a resource,
     * such as manual_transfer_in_progress, and messages without a tag fall through to the
     * tag-stripped stored text.
     */
    fun localizeMessage(context: Context, stored: String): String {
        val code = extractErrorCode(stored)
        if (code != null) {
            val resId = when (code) {
                "source_permission_lost" -> R.string.transfer_err_source_permission_lost
                "source_unavailable" -> R.string.transfer_err_source_unavailable
                "source_unreadable" -> R.string.transfer_err_source_unreadable
                "staging_failed" -> R.string.transfer_err_staging_failed
                "send_interrupted" -> R.string.transfer_err_send_interrupted
                "foreground_start_failed" -> R.string.transfer_err_foreground_start_failed
                "network_timeout" -> R.string.transfer_err_network_timeout
                "network_unavailable" -> R.string.transfer_err_network_unavailable
                "transfer_failed" -> R.string.transfer_err_transfer_failed
                "transfer_conflict", "client_transfer_id_conflict" ->
                    R.string.transfer_err_transfer_conflict
                "device_session_mismatch" -> R.string.transfer_err_session_expired
                "session_changed" -> R.string.transfer_err_session_changed
                "access_denied" -> R.string.transfer_err_access_denied
                "self_recipient", "ambiguous_recipient" ->
                    R.string.transfer_err_self_recipient
                "device_ownership_mismatch" ->
                    R.string.transfer_err_access_denied
                "device_not_found", "receiver_device_not_found" ->
                    R.string.transfer_err_device_not_found
                "upload_limit_exceeded", "max_upload_size_exceeded" ->
                    R.string.transfer_err_upload_limit_exceeded
                "rate_limited" -> R.string.transfer_err_rate_limited
                "relay_unavailable" -> R.string.transfer_err_relay_unavailable
                "transfer_daily_limit_reached" ->
                    R.string.transfer_err_transfer_daily_limit_reached
                "relay_storage_full" -> R.string.transfer_err_relay_storage_full
                "request_rejected" -> R.string.transfer_err_request_rejected
                "batch_expired" -> R.string.transfer_err_batch_expired
                "batch_not_supported" -> R.string.transfer_err_batch_not_supported
                "batch_create_failed" -> R.string.transfer_err_batch_create_failed
                "session_expired" -> R.string.transfer_err_session_expired
                "sender_device_not_found" -> R.string.transfer_err_session_expired
                "manual_e2e_account_key_approval_required" ->
                    R.string.transfer_err_manual_e2e_account_key_approval_required
                "manual_e2e_retry_state_unavailable" ->
                    R.string.transfer_err_manual_e2e_retry_state_unavailable
                "manual_e2e_retry_payload_unavailable" ->
                    R.string.transfer_err_manual_e2e_retry_payload_unavailable
                "manual_e2e_retry_binding_changed" ->
                    R.string.transfer_err_manual_e2e_retry_binding_changed
                "manual_e2e_local_key_unavailable" ->
                    R.string.transfer_err_manual_e2e_local_key_unavailable
                "manual_e2e_sign_in_required" ->
                    R.string.transfer_err_manual_e2e_sign_in_required
                "manual_e2e_session_changed" ->
                    R.string.transfer_err_manual_e2e_session_changed
                "manual_e2e_session_rejected" ->
                    R.string.transfer_err_manual_e2e_session_rejected
                "manual_e2e_security_check_failed" ->
                    R.string.transfer_err_manual_e2e_security_check_failed
                "manual_e2e_contact_security_review_required" ->
                    R.string.transfer_err_manual_e2e_contact_security_review_required
                "manual_e2e_wrong_recipient" ->
                    R.string.transfer_err_manual_e2e_wrong_recipient
                "manual_e2e_authorization_required" ->
                    R.string.transfer_err_manual_e2e_authorization_required
                "manual_e2e_control_refused" ->
                    R.string.transfer_err_manual_e2e_control_refused
                "manual_e2e_control_unavailable" ->
                    R.string.transfer_err_manual_e2e_control_unavailable
                "manual_e2e_device_approval_required" ->
                    R.string.transfer_err_manual_e2e_device_approval_required
                "manual_e2e_recipient_upgrade_required" ->
                    R.string.transfer_err_manual_e2e_recipient_upgrade_required
                "manual_e2e_relay_upgrade_required" ->
                    R.string.transfer_err_manual_e2e_relay_upgrade_required
                "manual_e2e_upgrade_or_key_approval_required" ->
                    R.string.transfer_err_manual_e2e_upgrade_or_key_approval_required
                "manual_e2e_key_changed" ->
                    R.string.transfer_err_manual_e2e_key_changed
                else -> null
            }
            if (resId != null) {
                // The prefix is read from the start of the stored text. Group 1 stops at the first
                // ". " followed by a capital letter. "Could not send notes.txt. The relay timed
                // out. [network_timeout]" gives notes.txt, and the result is the formatted
                // resource built from that name and the localized guidance.
                val fileName = sendFailurePrefixPattern.find(stored)?.groupValues?.get(1)
                val guidance = context.getString(resId)
                return if (fileName != null)
                    context.getString(R.string.files_send_failed_with_guidance, fileName, guidance)
                else guidance
            }
        }
        // For the fallback, removes the trailing tag, passes the rest to
        // ErrorReporter.cleanMessage, and turns a null result into an empty string.
        return ErrorReporter.cleanMessage(stored.replace(errorCodeTagPattern, "")).orEmpty()
    }
}

/** Whether the local copy of a transfer is kept or deleted once the relay answered. */
object TransferRetentionPolicy {
    /**
     * These are the two outcomes resolveRetention returns. Retain keeps the local copy for a later
     * retry, and Delete discards it.
     */
    enum class CleanupAction { Retain, Delete }
}
