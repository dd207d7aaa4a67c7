/*
 * Pairs an optional crypto session with an optional hold reason.
 */
package com.pritabex.app.data.repository

data class ClipboardCryptoPreparation(
    val keyContext: ClipboardCryptoSession?,
    val holdReason: ClipboardHoldReason?,
)
