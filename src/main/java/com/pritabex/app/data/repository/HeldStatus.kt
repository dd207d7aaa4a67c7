package com.pritabex.app.data.repository

/**
 * Status holding the ClipboardHoldReason that put the item on hold.
 */
data class Held(
    val reason: ClipboardHoldReason
) : ClipboardE2ePolicyResult
