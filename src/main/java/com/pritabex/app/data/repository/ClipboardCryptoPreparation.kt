package com.pritabex.app.data.repository

/**
 * Both fields are nullable, and nothing here requires exactly one of them to be set.
 */
internal data class ClipboardCryptoPreparation(
    val session: ClipboardCryptoSession?,
    val holdReason: ClipboardHoldReason?,
)
