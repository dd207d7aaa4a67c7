/*
 * Pairs a ContactClipboardSecuritySnapshot with a ManualTransferEncryptedManifest as one immutable
 * value.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.repository.ContactClipboardSecuritySnapshot as ClipboardKeyEntry

data class VerifiedOffer(
    @Suppress("unused") val snapshot: ClipboardKeyEntry,
    @Suppress("unused") val logical: ManualTransferEncryptedManifest,
)
