/*
 * Carries a signed statement that ties one account's legacy and extended capabilities together
 * under one epoch and a fixed lifetime profile. signingBytes checks the profile, relay and ids,
 * then encodes them with both lifetimes and the signing digests of the two capabilities. verify
 * compares these fields with the root and both capabilities, checks this statement's signature,
 * and then has each capability verify itself against the same key set.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import app.clipboard.ManualTransferCrypto
import app.support.CompatUtils

data class ManualTransferAccountLifetimeSupport(
    val version: Int,
    val profile: String,
    val relay: String,
    val participantId: String,
    val keySetId: String,
    val keySetHash: String,
    val epoch: Long,
    val legacyAccountDigest: String,
    val extendedAccountDigest: String,
    val signature: String
) {
    fun signingBytes(): ByteArray {
        // Only version 1 with this exact profile name is accepted, and any other value fails
        // before encoding starts.
        ManualTransferCrypto.require(
            "manual_e2e_lifetime_profile_invalid",
            version == 1 && profile == "manual-v1-lifetime-30d7d-v1" && epoch > 0L
        )
        ManualTransferCrypto.require("manual_e2e_wrong_relay", CryptoHelpers.normalizeOrigin(relay) == relay)
        ManualTransferCrypto.validateParticipantId(participantId)
        ManualTransferCrypto.validateParticipantId(keySetId)
        // Lifetimes: 30 days for the extended capability, 7 days for the legacy one.
        return ManualTransferCrypto.labeledFields(
            "lifetime-account-support",
            ManualTransferCrypto.uint32Bytes(version.toLong()),
            ManualTransferCrypto.labelBytes(profile),
            ManualTransferCrypto.labelBytes(relay),
            ManualTransferCrypto.labelBytes(participantId),
            ManualTransferCrypto.labelBytes(keySetId),
            ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(keySetHash)),
            ManualTransferCrypto.uint64Bytes(epoch),
            ManualTransferCrypto.uint64Bytes(2592000L),
            ManualTransferCrypto.uint64Bytes(604800L),
            ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(legacyAccountDigest)),
            ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(extendedAccountDigest))
        )
    }

    fun verify(
        root: ManualTransferRoot,
        relay: String,
        legacy: ManualTransferAccountCapability,
        extended: ManualTransferAccountCapability,
        now: Long
    ) {
        // Both capabilities must share this epoch and the same issuance time. The legacy window is
        // capped at 604800 seconds, so a legacy capability issued at 1000 and expiring at 605800
        // passes, while one expiring at 605801 fails. The digests bind exactly these two
        // capabilities to the statement.
        ManualTransferCrypto.require(
            "manual_e2e_lifetime_profile_invalid",
            this.relay == relay && participantId == root.participantId &&
                keySetId == root.keySetId &&
                keySetHash == root.keySetHash &&
                epoch == root.epoch &&
                legacy.epoch == epoch &&
                extended.epoch == epoch &&
                legacy.issuedAt == extended.issuedAt &&
                legacy.expiresAt - legacy.issuedAt <= 604800L &&
                legacyAccountDigest == CompatUtils.accountSigningDigest(legacy) &&
                extendedAccountDigest == CompatUtils.accountSigningDigest(extended)
        )
        // The key set comes from the root for the caller's relay, which already had to equal
        // this.relay.
        val set = root.publicKeySet(relay)
        ManualTransferCrypto.verifySignature(set.signingPublicKey, signingBytes(), signature)
        // The legacy capability is checked with its own issuedAt as the clock, so its expiry is
        // not measured against now. Only the extended capability is checked against the current
        // time.
        legacy.verify(set, legacy.issuedAt)
        extended.verify(set, now)
    }
}
