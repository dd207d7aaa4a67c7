package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec

data class ManualContactBatchDeviceCapability(
    val relay: String,
    val participantId: String,
    val deviceId: String,
    val publicKey: String,
    val keySetId: String,
    val keySetHash: String,
    val epoch: Long,
    val keyRevision: Long,
    val feature: String,
    val apiVersion: Int,
    val cryptoVersion: Int,
    val issuedAt: Long,
    val expiresAt: Long,
    val signature: String
) {
    // Validates every field, then builds the domain-separated bytes that the signature covers.
    fun signingBytes(): ByteArray {
        WireCodec.validateRelayDomain(relay)
        WireCodec.validateParticipantUuid(participantId); WireCodec.validateParticipantUuid(keySetId); WireCodec.validateIdentity(deviceId)
        // Decodes to exactly 65 bytes and passes the key through publicKeyFromRaw, so a malformed key
        // throws before any bytes are hashed.
        val keyBytes = WireCodec.decodeBase64Exact(65, publicKey).also { ContactClipboardPublicKeySet.publicKeyFromRaw(it) }
        // Capability lifetime may not exceed 600 seconds.
        WireCodec.ensure("contact_batch_capability_invalid", epoch > 0L && keyRevision > 0L &&
            feature == "manual-transfer-contact-batch-v1" &&
            apiVersion == 1 && cryptoVersion == 2 &&
            issuedAt > 0L && expiresAt > issuedAt &&
            expiresAt - issuedAt <= 600L)
        // Field order and encodings are fixed by the signature. Reordering or re-encoding any
        // field makes every existing signature fail.
        return WireCodec.labeledFields("contact-batch-device-capability", WireCodec.encodeString(relay), WireCodec.encodeString(participantId),
            WireCodec.encodeString(deviceId), WireCodec.toCanonicalBytes(keyBytes), WireCodec.encodeString(keySetId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(keySetHash)), WireCodec.encodeUint64(epoch), WireCodec.encodeUint64(keyRevision), WireCodec.encodeString(feature),
            WireCodec.encodeUint32(apiVersion), WireCodec.encodeUint32(cryptoVersion), WireCodec.encodeUint64(issuedAt), WireCodec.encodeUint64(expiresAt))
    }

    /**
     * Checks run in order: key binding, then time window, then signature. With issuedAt 1000 and
     * expiresAt 1600, now 700 passes, now 699 fails and now 1600 fails.
     */
    fun verify(trusted: ContactClipboardPublicKeySet, now: Long) {
        WireCodec.validateKeyBinding(trusted, relay, participantId, keySetId, keySetHash)
        // Allows the issuer's clock to run up to 300 seconds ahead.
        WireCodec.ensure("contact_batch_capability_expired", now >= issuedAt - 300 &&
            now < expiresAt)
        // signingBytes() re-runs all field checks, so an invalid field throws even when the
        // signature matches.
        WireCodec.verifySignature(trusted.signingPublicKey, signingBytes(), signature)
    }
}
