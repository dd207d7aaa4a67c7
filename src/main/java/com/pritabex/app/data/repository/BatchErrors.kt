/*
 * Turns relay error replies for multi-file sends into decisions and user text: a reason code is
 * read from the JSON body, checked with the HTTP status against a fixed code set to decide whether
 * retrying is pointless, and rendered as a message.
 */
package com.pritabex.app.data.repository

import com.google.gson.JsonParser

internal object BatchErrors {
    /** Returns the first short word-like `code`/`reasonCode` value in a JSON error body, or null. */
    fun extractReasonCode(body: String?): String? = runCatching {
        // A body that is not a JSON object throws inside runCatching, so the function yields null.
        val root = JsonParser.parseString(body.orEmpty()).asJsonObject
        // "code" is tried before "reasonCode", and a rejected value falls through:
        // {"code":"bad-code","reasonCode":"batch_expired"} gives "batch_expired".
        sequenceOf("code", "reasonCode")
            .mapNotNull { key -> root.get(key)?.takeIf { it.isJsonPrimitive }?.asString }
            .firstOrNull { it.length <= 64 && it.all { ch -> ch.isLetterOrDigit() || ch == '_' } }
    }.getOrNull()

    /**
     * Timeouts (408) and rate limits (429) stay retryable whatever the code, and a null code is
     * never in the set.
     */
    fun isNonRetryableBatchError(status: Int, code: String?): Boolean =
        status in 400..499 && status != 408 && status != 429 && code in batchErrorCodes

    fun batchErrorMessage(status: Int, code: String): String {
        val message = when (code) {
            "batch_not_supported" -> "The receiving device does not support multi-file delivery."
            "batch_expired" -> "This multi-file delivery expired. Check the recipient and transfer history before starting a new send."
            "batch_create_failed" -> "The relay could not confirm this multi-file delivery. Retry checks the original attempt; unresolved files stay retained."
            "receiver_device_not_found" -> "The selected device is no longer available. Refresh Devices and send again."
            "transfer_daily_limit_reached" -> "Today's transfer limit is reached. Upgrade to Pro or send again tomorrow."
            else -> "Could not start multi-file delivery."
        }
        // The code and status are always appended, so (409, "client_batch_id_conflict") gives
        // "Could not start multi-file delivery. [client_batch_id_conflict; HTTP 409]".
        return "$message [$code; HTTP $status]"
    }

    /**
     * A null status adds no suffix.
     */
    fun waitingForRelayMessage(status: Int?): String =
        "Waiting for the relay. Sending continues automatically." + status?.let { " (HTTP $it)" }.orEmpty()

    val batchErrorCodes = setOf(
        "batch_not_supported",
        "batch_expired",
        "batch_create_failed",
        "client_batch_id_conflict",
        "receiver_device_not_found",
        "invalid_client_batch_id",
        "invalid_batch_item_count",
        "invalid_batch_manifest",
        "invalid_batch_receiver",
        "transfer_daily_limit_reached",
    )
}
