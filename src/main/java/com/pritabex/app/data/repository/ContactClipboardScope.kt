package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

/**
 * Equality and hashing cover all nine fields, so two scopes differing only in replaced or keysKept
 * are not equal.
 */
data class ContactClipboardScope(
    val owner: DeviceIdentity,
    val relay: String,
    val participant: String,
    val publicKey: String,
    val directory: ContactClipboardKeySetResponse,
    val keys: ContactClipboardPublicKeySet,
    val storage: String,
    val replaced: Boolean,
    val keysKept: Boolean,
) {
    // String form uses the short "Scope" name.
    override fun toString(): String =
        "Scope(owner=$owner, relay=$relay, participant=$participant, publicKey=$publicKey, directory=$directory, " +
                "keys=$keys, storage=$storage, replaced=$replaced, keysKept=$keysKept)"
}
