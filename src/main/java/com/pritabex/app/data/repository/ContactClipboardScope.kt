package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

/**
 * FileApprovalRepository's approval request. Equality and hashing cover all nine fields, so two
 * scopes differing only in replacedKeys or reapproving are not equal.
 */
data class ContactClipboardScope(
    val owner: DeviceIdentity,
    val relayDomain: String,
    val participantId: String,
    val publicKey: String,
    val keySet: ContactClipboardKeySetResponse,
    val publicKeySet: ContactClipboardPublicKeySet,
    val storageKey: String,
    val replacedKeys: Boolean,
    val reapproving: Boolean,
) {
    // String form uses the short "Scope" name.
    override fun toString(): String =
        "Scope(owner=$owner, relayDomain=$relayDomain, participantId=$participantId, publicKey=$publicKey, keySet=$keySet, " +
                "publicKeySet=$publicKeySet, storageKey=$storageKey, replacedKeys=$replacedKeys, reapproving=$reapproving)"
}
