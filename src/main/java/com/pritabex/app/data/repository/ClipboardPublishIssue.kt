/*
 * Describes one failed clipboard publish: a message, an optional hold reason and code, and an
 * unconfirmed-send flag.
 */
package com.pritabex.app.data.repository

data class ClipboardPublishIssue(
    val diagnosticMessage: String,
    val holdReason: ClipboardHoldReason?,
    val previousSendUnconfirmed: Boolean,
    val reasonCode: String?,
)
