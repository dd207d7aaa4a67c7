/*
 * Reports one apply attempt by id, with its apply time in Unix milliseconds and its receipt
 * signature.
 */
package com.pritabex.app.data.model

data class ContactClipboardReceivedRequest(
    val applyAttemptId: String,
    val appliedAtUnixMs: Long,
    val receiptSignature: String
)
