/*
 * Describes a signed capability that binds a participant and key set on a relay to an epoch and a
 * time window. signingBytes checks the fields and encodes them in a fixed labeled order. verify
 * compares the capability with a public key set and the clock, then checks the signature over
 * those same bytes.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import app.clipboard.ManualTransferCrypto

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
    /**
     * Field order and the trailing uint32 value 1 are part of the signed bytes, so reordering or
     * changing any field breaks existing signatures. For example, issuedAt 1000 with expiresAt
     * 2593000 passes, but 2593001 fails.
     */
    internal fun signingBytes(): ByteArray {
        ManualTransferCrypto.require("manual_e2e_wrong_relay", CryptoHelpers.normalizeOrigin(relay) == relay)
        ManualTransferCrypto.validateParticipantId(participantId)
        ManualTransferCrypto.validateParticipantId(keySetId)
        // A capability may be valid for at most 30 days.
        ManualTransferCrypto.require(
            "manual_e2e_capability_invalid",
            epoch > 0L && issuedAt > 0L && expiresAt > issuedAt &&
                expiresAt - issuedAt <= 2592000L
        )
        return ManualTransferCrypto.labeledFields(
            "account-capability",
            ManualTransferCrypto.labelBytes(relay),
            ManualTransferCrypto.labelBytes(participantId),
            ManualTransferCrypto.labelBytes(keySetId),
            ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(keySetHash)),
            ManualTransferCrypto.uint64Bytes(epoch),
            ManualTransferCrypto.uint64Bytes(issuedAt),
            ManualTransferCrypto.uint64Bytes(expiresAt),
            ManualTransferCrypto.uint32Bytes(1L)
        )
    }

    /**
     * All field mismatches share the upgrade-required code. With issuedAt 1000, a now of 700
     * passes and 699 fails, and a now equal to expiresAt fails.
     */
    internal fun verify(root: ContactClipboardPublicKeySet, now: Long) {
        // Up to 300 seconds of clock skew is tolerated before issuance.
        ManualTransferCrypto.require(
            "manual_e2e_recipient_upgrade_required",
            root.relayDomain == relay && root.participantId == participantId &&
                root.keySetId == keySetId &&
                ManualTransferCrypto.toHex(root.hash()) == keySetHash &&
                now >= issuedAt - 300 && now < expiresAt
        )
        // signingBytes repeats the structural checks here, so a malformed capability fails even
        // when its fields match the key set.
        ManualTransferCrypto.verifySignature(root.signingPublicKey, signingBytes(), signature)
    }
}
