/*
 * Pairs a latest clipboard response with one flag for a retryable missing key and one for a
 * terminal invalid state.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardLatestResponse

data class ClipboardPollResult(
    val event: ClipboardLatestResponse,
    val retryableKeyUnavailable: Boolean,
    val terminalInvalid: Boolean,
)
