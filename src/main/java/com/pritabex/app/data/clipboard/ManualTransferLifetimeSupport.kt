/*
 * Checks a signed record that ties one device key and two pair registrations, legacy and extended,
 * to a participant's key set root under one fixed lifetime profile. signingBytes validates the
 * record's fields and builds the canonical labeled byte string that the signature covers. verify
 * first matches every field against values supplied by the caller and derived from the root. It
 * then checks the signature with the root's signing key, and finally checks both registrations
 * against the device, the epoch and the lifetime limits.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import app.clipboard.ManualTransferCrypto
import pairing.pairSigningDigest

/**
 * The hash and digest fields are hex strings; they are turned into raw bytes only when the signed
 * bytes are built.
 */
internal data class ManualTransferLifetimeSupport(val version: Int, val profile: String, val relay: String, val ownerUserId: String, val participantId: String, val keySetId: String, val keySetHash: String, val epoch: Long, val deviceId: String, val devicePublicHash: String, val deviceKeyRevision: Long, val legacyPairDigest: String, val extendedPairDigest: String, val signature: String) {
    fun signingBytes(): ByteArray {
        // Only version 1 with this exact profile string and positive epoch and key revision can be
        // signed or verified.
        ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", version == 1 && profile == "manual-v1-lifetime-30d7d-v1" && epoch > 0 && deviceKeyRevision > 0)
        // The relay must already equal its normalized origin; a relay that would normalize
        // differently is rejected, not rewritten.
        ManualTransferCrypto.require("manual_e2e_wrong_relay", relay == CryptoHelpers.normalizeOrigin(relay)); ManualTransferCrypto.validateIdentity(ownerUserId); ManualTransferCrypto.validateParticipantId(participantId); ManualTransferCrypto.validateParticipantId(keySetId); ManualTransferCrypto.validateIdentity(deviceId)
        // 2592000 and 604800 are 30 days and 7 days in seconds
        return ManualTransferCrypto.labeledFields(
            "lifetime-support", ManualTransferCrypto.uint32Bytes(version.toLong()), ManualTransferCrypto.labelBytes(profile), ManualTransferCrypto.labelBytes(relay), ManualTransferCrypto.labelBytes(ownerUserId), ManualTransferCrypto.labelBytes(participantId), ManualTransferCrypto.labelBytes(keySetId), ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(keySetHash)), ManualTransferCrypto.uint64Bytes(epoch), ManualTransferCrypto.labelBytes(deviceId), ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(devicePublicHash)), ManualTransferCrypto.uint64Bytes(deviceKeyRevision), ManualTransferCrypto.uint64Bytes(2592000L), ManualTransferCrypto.uint64Bytes(604800L), ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(legacyPairDigest)), ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(extendedPairDigest)))
    }

    /**
     * The lifetime constants are part of the signed bytes, so a record signed with other limits
     * fails the signature check.
     */
    fun verify(root: ManualTransferRoot, relay: String, owner: String, device: String, raw: ByteArray, revision: Long, legacy: ManualTransferE2eRegistration, extended: ManualTransferE2eRegistration, now: Long) {
        // raw is the device public key; its SHA-256 hex must equal devicePublicHash.
        ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", this.relay == relay && ownerUserId == owner && deviceId == device && participantId == root.participantId && keySetId == root.keySetId && keySetHash == root.keySetHash && epoch == root.epoch && deviceKeyRevision == revision && devicePublicHash == ManualTransferCrypto.toHex(ManualTransferCrypto.sha256(raw)) && legacyPairDigest == pairSigningDigest(legacy) && extendedPairDigest == pairSigningDigest(extended))
        // signingBytes repeats the field checks, so a malformed record fails before the signature
        // is checked.
        val set = root.publicKeySet(relay); ManualTransferCrypto.verifySignature(set.signingPublicKey, signingBytes(), signature)
        for (v in listOf(legacy, extended)) ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", v.device.deviceId == device && v.device.publicKey == ManualTransferCrypto.toBase64(raw) && v.device.keyRevision == revision && v.device.epoch == root.epoch && v.account.epoch == root.epoch)
        // Legacy lifetimes are capped at 604800 s: issuedAt 1000 with expiresAt 605800 passes,
        // 605801 fails. Both registrations must share their issue times.
        ManualTransferCrypto.require("manual_e2e_lifetime_profile_invalid", legacy.device.expiresAt - legacy.device.issuedAt <= 604800L && legacy.account.expiresAt - legacy.account.issuedAt <= 604800L && legacy.device.issuedAt == extended.device.issuedAt && legacy.account.issuedAt == extended.account.issuedAt)
        // Legacy registrations are checked as of their own issuedAt, not now, so a legacy
        // registration that is past its lifetime is not rejected by this step.
        legacy.device.verify(set, legacy.device.issuedAt); legacy.account.verify(set, legacy.account.issuedAt)
        extended.device.verify(set, now); extended.account.verify(set, now)
    }
}
