package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest

/**
 * A contact's envelope once accepted: the sender's key trust as resolved, and the opened manifest.
 */
data class VerifiedOffer(
    @Suppress("unused") val snapshot: ContactClipboardSecuritySnapshot,
    @Suppress("unused") val logical: ManualTransferEncryptedManifest,
)
