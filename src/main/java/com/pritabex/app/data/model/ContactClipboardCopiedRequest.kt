/*
 * Reports an applied attempt with token, time, receipt signature and an optional format that
 * defaults to null.
 */
package com.pritabex.app.data.model

data class ContactClipboardCopiedRequest(
    val applyAttemptId: String,
    val claimToken: String,
    val appliedAtUnixMs: Long,
    val receiptSignature: String,
    val appliedFormat: Int? = null,
)
