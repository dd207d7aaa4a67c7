/*
 * Checks a prepared device grant against the owner's own device, a join request and a contact key
 * directory. validateOwner throws through require on any mismatch, while matchesRequest and
 * matchesDirectory return false instead. matchesRequest returns false for a null key before
 * decoding anything. Keys and the key set hash are decoded from Base64 and compared as bytes with
 * MessageDigest.isEqual.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.ContactClipboardGrant
import app.clipboard.ManualTransferCrypto

import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse

import java.security.MessageDigest
import java.util.Base64

data class PreparedContactDeviceGrant(
    val schemaVersion: Int,
    val ownerAccountId: String,
    val expectedDirectoryRevision: Long,
    val grant: ContactClipboardDeviceGrantResponse,
) {
    fun validate() {
        // Throws IllegalArgumentException unless the schema is exactly 1, the owner id is
        // non-blank and at most 256 characters, and the revision is at least 1.
        require(schemaVersion == 1 && ownerAccountId.isNotBlank() && ownerAccountId.length <= 256 && expectedDirectoryRevision > 0L)
        // Constructing the wrapper checks the grant's own fields.
        ContactClipboardGrant(grant)
    }

    fun validateOwner(account: String, relay: String, device: String, publicKey: ByteArray) {
        validate()
        // A grantingDevicePublicKey that is not valid URL-safe Base64 makes the decoder throw here
        // rather than fail the require.
        require(ownerAccountId == account && grant.relayDomain == relay && grant.grantingDeviceId == device && MessageDigest.isEqual(Base64.getUrlDecoder().decode(grant.grantingDevicePublicKey), publicKey))
    }

    // The grant stores the joining key URL-safe encoded, the request passes it in standard Base64.
    fun matchesRequest(request: String, device: String, publicKey: String?): Boolean =
        grant.joinRequestId == ManualTransferCrypto.canonicalParticipantId(request) && grant.joiningDeviceId == device &&
            publicKey != null && MessageDigest.isEqual(
                Base64.getUrlDecoder().decode(grant.joiningDevicePublicKey),
                Base64.getDecoder().decode(publicKey),
            )

    fun matchesDirectory(keys: ContactClipboardPublicKeySet, revision: Long, epoch: Long): Boolean {
        keys.validate()
        return expectedDirectoryRevision == revision && grant.grantEpoch == epoch &&
            grant.relayDomain == keys.relayDomain && grant.ownerParticipantId == keys.participantId &&
            MessageDigest.isEqual(Base64.getUrlDecoder().decode(grant.keySetHash), keys.hash())
    }
}
