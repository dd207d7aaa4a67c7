/*
 * Represents a signed certificate that binds a device's public key to a participant's key set on a
 * relay. verify checks that the certificate matches the root key set and the current time, then
 * checks the signature over the bytes built by signingBytes. Every failure throws through
 * ManualTransferCrypto; nothing is returned.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import app.clipboard.ManualTransferCrypto

data class ManualTransferDeviceCertificate(
   val relay: String,
   val participantId: String,
   val deviceId: String,
   val publicKey: String,
   val keySetId: String,
   val keySetHash: String,
   val epoch: Long,
   val keyRevision: Long,
   val issuedAt: Long,
   val expiresAt: Long,
   val signature: String,
) {
   /**
    * Validates each field before encoding it, so a signature is never checked over bytes built
    * from an invalid certificate.
    */
   internal fun signingBytes(): ByteArray {
      // The relay must already be in normalized origin form; a value that normalizes to anything
      // else is rejected.
      ManualTransferCrypto.require(
         "manual_e2e_wrong_relay",
         CryptoHelpers.normalizeOrigin(relay) == relay,
      )
      ManualTransferCrypto.validateParticipantId(participantId)
      ManualTransferCrypto.validateParticipantId(keySetId)
      ManualTransferCrypto.validateIdentity(deviceId)
      // All counters and times must be positive, and expiresAt must fall after issuedAt by no more
      // than 2592000.
      ManualTransferCrypto.require(
         "manual_e2e_certificate_invalid",
         epoch > 0 && keyRevision > 0 && issuedAt > 0 &&
            expiresAt > issuedAt &&
            expiresAt - issuedAt <= 2592000L,
      )
      return ManualTransferCrypto.labeledFields(
         "device-certificate",
         ManualTransferCrypto.labelBytes(relay),
         ManualTransferCrypto.labelBytes(participantId),
         ManualTransferCrypto.labelBytes(deviceId),
         ManualTransferCrypto.fieldBytes(
            ManualTransferCrypto.decodeBase64Fixed(65, publicKey),
         ),
         ManualTransferCrypto.labelBytes(keySetId),
         ManualTransferCrypto.fieldBytes(
            ManualTransferCrypto.hexToBytes(keySetHash),
         ),
         ManualTransferCrypto.uint64Bytes(epoch),
         ManualTransferCrypto.uint64Bytes(keyRevision),
         ManualTransferCrypto.uint64Bytes(issuedAt),
         ManualTransferCrypto.uint64Bytes(expiresAt),
         ManualTransferCrypto.uint32Bytes(1L),
      )
   }

   internal fun verify(
      root: ContactClipboardPublicKeySet,
      now: Long,
   ) {
      // The allowed window starts 300 before issuedAt; for example, issuedAt 1000 and expiresAt
      // 2000 accept a now from 700 to 1999.
      ManualTransferCrypto.require(
         "manual_e2e_device_approval_required",
         root.relayDomain == relay &&
            root.participantId == participantId &&
            root.keySetId == keySetId &&
            ManualTransferCrypto.toHex(root.hash()) == keySetHash &&
            now >= issuedAt - 300 && now < expiresAt,
      )
      // The signature must come from the root's signing key over the canonical field bytes.
      ManualTransferCrypto.verifySignature(
         root.signingPublicKey,
         signingBytes(),
         signature,
      )
      // Ensures the device public key parses as a valid key.
      ContactClipboardPublicKeySet.publicKeyFromRaw(
         ManualTransferCrypto.decodeBase64Fixed(65, publicKey),
      )
   }
}
