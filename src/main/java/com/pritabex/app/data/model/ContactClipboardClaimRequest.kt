/*
 * Names an apply attempt with the revision and envelope digest it expects.
 */
package com.pritabex.app.data.model

data class ContactClipboardClaimRequest(
    val applyAttemptId: String,
    val expectedRevision: Long,
    val expectedEnvelopeDigest: String,
)
