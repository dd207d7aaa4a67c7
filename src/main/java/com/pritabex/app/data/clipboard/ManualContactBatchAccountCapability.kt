/*
 * A short-lived signed capability for manual contact batch transfer. signingBytes checks the fixed
 * feature and version values and encodes the fields into labeled bytes. verify checks the key
 * binding, then the time window, then the signature over those bytes.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.ClipboardSecurityException
import app.clipboard.WireCodec

data class ManualContactBatchAccountCapability(
    val relay: String,
    val recipientParticipant: String,
    val rootKeyId: String,
    val rootKeyHash: String,
    val rootEpoch: Long,
    val feature: String,
    val apiVersion: Int,
    val cryptoVersion: Int,
    val issuedAt: Long,
    val expiresAt: Long,
    val signature: String,
) {
    @Throws(ClipboardSecurityException::class)
    fun signingBytes(): ByteArray = with(WireCodec) {
        validateRelayDomain(relay); validateParticipantUuid(recipientParticipant); validateParticipantUuid(rootKeyId)
        // The lifetime is capped at 600 seconds, so issuedAt 1000 allows expiresAt up to 1600.
        ensure("contact_batch_capability_invalid", rootEpoch > 0L && feature == "manual-transfer-contact-batch-v1" && apiVersion == 1 && cryptoVersion == 2 && issuedAt > 0L && expiresAt > issuedAt && expiresAt - issuedAt <= 600L)
        labeledFields("contact-batch-capability", encodeString(relay), encodeString(recipientParticipant), encodeString(rootKeyId), toCanonicalBytes(parseHexDigest(rootKeyHash)), encodeUint64(rootEpoch), encodeString(feature), encodeUint32(apiVersion), encodeUint32(cryptoVersion), encodeUint64(issuedAt), encodeUint64(expiresAt))
    }

    @Throws(ClipboardSecurityException::class)
    fun verify(trusted: ContactClipboardPublicKeySet, now: Long) {
        WireCodec.validateKeyBinding(trusted, relay, recipientParticipant, rootKeyId, rootKeyHash)
        // Allows 300 seconds of clock skew before issue. With issuedAt 1000 and expiresAt 1600,
        // now from 700 through 1599 passes.
        WireCodec.ensure("contact_batch_capability_expired", now >= issuedAt - 300 && now < expiresAt)
        // Calling signingBytes runs its field checks again, so a bad field fails before the
        // signature is tested.
        WireCodec.verifySignature(trusted.signingPublicKey, signingBytes(), signature)
    }
}
