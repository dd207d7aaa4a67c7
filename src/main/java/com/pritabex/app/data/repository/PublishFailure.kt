/*
 * Carries why a publish for one identity and client event id failed, with an optional hold reason
 * and code.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity

data class PublishFailure(
    val identity: ClipboardSessionIdentity,
    val clientEventId: String,
    val message: String,
    val holdReason: ClipboardHoldReason? = null,
    val previousSendUnconfirmed: Boolean = false,
    val reasonCode: String? = null,
)
