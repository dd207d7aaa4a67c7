package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import e2e.RelayOrigins

data class ManualTransferAccountCapability(
    val relay: String,
    val participantId: String,
    val keySetId: String,
    val keySetHash: String,
    val epoch: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val signature: String
) {
    internal fun signingBytes(): ByteArray {
        // relay must already be in normalized form; a non-normalized value is rejected rather than
        // rewritten, so the signed bytes match the exact stored string.
        CryptoHelpers.ensure("manual_e2e_wrong_relay", RelayOrigins.normalizeOrigin(relay) == relay)
        CryptoHelpers.validateParticipantId(participantId)
        CryptoHelpers.validateParticipantId(keySetId)
        // A capability may be valid for at most 30 days.
        CryptoHelpers.ensure(
            "manual_e2e_capability_invalid",
            epoch > 0L && issuedAt > 0L && expiresAt > issuedAt &&
                expiresAt - issuedAt <= 2592000L
        )
        // Field order and the trailing fixed 1 are part of the signed bytes; changing either
        // invalidates every existing signature.
        return CryptoHelpers.labeledHash(
            "account-capability",
            CryptoHelpers.labelBytes(relay),
            CryptoHelpers.labelBytes(participantId),
            CryptoHelpers.labelBytes(keySetId),
            CryptoHelpers.fieldBytes(CryptoHelpers.hexToBytes(keySetHash)),
            CryptoHelpers.uint64Bytes(epoch),
            CryptoHelpers.uint64Bytes(issuedAt),
            CryptoHelpers.uint64Bytes(expiresAt),
            CryptoHelpers.uint32Bytes(1L)
        )
    }

    /**
     * expiresAt is exclusive: with issuedAt 1000, any now from 700 up to expiresAt - 1 passes.
     */
    internal fun verify(root: ContactClipboardPublicKeySet, now: Long) {
        // Up to 300 seconds of clock skew is tolerated before issuance.
        CryptoHelpers.ensure(
            "manual_e2e_recipient_upgrade_required",
            root.relayDomain == relay && root.participantId == participantId &&
                root.keySetId == keySetId &&
                CryptoHelpers.toHex(root.hash()) == keySetHash &&
                now >= issuedAt - 300 && now < expiresAt
        )
        CryptoHelpers.verifySignature(root.signingPublicKey, signingBytes(), signature)
    }
}
