package com.pritabex.app.data.model

import app.clipboard.CryptoHelpers
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import java.security.MessageDigest

/**
 * The key set the relay returned, decoded from its unpadded URL-safe Base64 fields. It must carry
 * a valid self-signature and hash to the keySetHash the relay reported.
 */
fun ContactClipboardKeySetResponse.toPublicKeySet(): ContactClipboardPublicKeySet {
    val keySet = ContactClipboardPublicKeySet(
        relayDomain,
        participantId,
        keySetId,
        CryptoHelpers.decodeBase64UrlFixed(65, receivePublicKey),
        CryptoHelpers.decodeBase64UrlFixed(65, signingPublicKey),
        CryptoHelpers.decodeBase64UrlFixed(64, selfSignature),
    )
    keySet.validate()
    require(MessageDigest.isEqual(keySet.hash(), CryptoHelpers.decodeBase64UrlFixed(32, keySetHash))) {
        "Contact key-set hash does not match."
    }
    return keySet
}
