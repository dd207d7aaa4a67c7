/*
 * Pairs a latest-clipboard response with its ClipboardDecryptDisposition.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardLatestResponse

data class ClipboardLatestDecryptResult(
    val event: ClipboardLatestResponse,
    val disposition: ClipboardDecryptDisposition,
)
