/*
 * Builds and checks a grant that lets a second device take over a participant's private keys.
 * createDeviceGrant binds the relay domain, participant, join request and both devices' ids and
 * public keys into one length-prefixed envelope. It signs that envelope with the granting device's
 * key and checks the signature at once. It then encrypts the participant's two private scalars and
 * public key set under an AES-GCM key derived by ECDH with the joining device's key, and returns
 * them with a digest over everything sent. Before returning, the result is passed through
 * verifyDeviceGrantResponse, which rebuilds that digest from the wire fields alone.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Signs a device grant and seals the participant's private keys for the joining device. */
fun createDeviceGrant(
  participantKeys: ContactClipboardLocalKeySet,
  joinRequestId: String,
  grantingDeviceId: String,
  grantingDevicePublic: ByteArray,
  grantingDevicePrivate: PrivateKey,
  joiningDeviceId: String,
  joiningDevicePublic: ByteArray,
  grantEpoch: Long,
): ContactClipboardDeviceGrantResponse {
  // A fresh random 96-bit nonce for each grant, the size the GCMParameterSpec below is built with.
  val nonce = ByteArray(12).apply { SecureRandom().nextBytes(this) }
  // The key set is validated before any secret is derived, so a bad key set fails with nothing
  // left to clear.
  participantKeys.publicKeySet.validate()
  participantKeys.validatePrivateKeyBinding()
  // The normalized id is the one signed, used in the AAD and returned, so the envelope and the
  // wire field always agree.
  val joinRequestIdNorm = ManualTransferCrypto.canonicalParticipantId(joinRequestId)
  require(grantEpoch > 0L)
  require(nonce.size == 12)
  // Both device ids must be 1 to 128 characters and must differ, so a device cannot grant to
  // itself.
  require(grantingDeviceId.isNotBlank() && grantingDeviceId.length <= 128 && joiningDeviceId.isNotBlank() && joiningDeviceId.length <= 128 && grantingDeviceId != joiningDeviceId)
  // Parsing both keys up front rejects malformed key bytes before signing; joiningKey is later the
  // ECDH peer.
  val grantingKey = CryptoHelpers.parsePublicKey(grantingDevicePublic)
  val joiningKey = CryptoHelpers.parsePublicKey(joiningDevicePublic)

  // Every variable-length field is length-prefixed, so bytes cannot move between neighbouring
  // fields and still give the same envelope.
  val grantEnvelope = CryptoHelpers.concatWithLabel(
    "pritabex-contact-device-grant-v1",
    CryptoHelpers.encodeUtf8WithLength(participantKeys.publicKeySet.relayDomain),
    CryptoHelpers.uuidToBytes(participantKeys.publicKeySet.participantId),
    CryptoHelpers.uuidToBytes(joinRequestIdNorm),
    CryptoHelpers.encodeUtf8WithLength(grantingDeviceId),
    CryptoHelpers.withLengthPrefix(grantingDevicePublic),
    CryptoHelpers.encodeUtf8WithLength(joiningDeviceId),
    CryptoHelpers.withLengthPrefix(joiningDevicePublic),
  )

  val grantSig =
    Signature.getInstance("SHA256withECDSA").let { sig ->
      sig.initSign(grantingDevicePrivate)
      sig.update(grantEnvelope)
      sig.sign()
    }
  // Verifying with the supplied public key fails the require below when grantingDevicePublic does
  // not match grantingDevicePrivate.
  val verify =
    Signature.getInstance("SHA256withECDSA").let { sig ->
      sig.initVerify(grantingKey)
      sig.update(grantEnvelope)
      sig
    }
  require(verify.verify(grantSig))

  val keySetHash = participantKeys.publicKeySet.hash()
  // The AAD ties the ciphertext to the signed envelope, the epoch and the key set hash, so
  // changing any of them makes GCM decryption fail.
  val aad =
    CryptoHelpers.concatWithLabel(
      "pritabex-contact-custody-aad-v1", grantEnvelope,
      CryptoHelpers.uint64Bytes(grantEpoch), keySetHash,
    )
  // Declared outside the try so the finally block can zero whatever was already filled, even if a
  // later step throws.
  var sharedSecret: ByteArray? = null
  var receivePrivateBytes: ByteArray? = null
  var signingPrivateBytes: ByteArray? = null
  var plaintext: ByteArray? = null
  var keyBytes: ByteArray? = null

  return try {
    sharedSecret = CryptoHelpers.ecdhSharedSecret(grantingDevicePrivate, joiningKey)
    // The AES key comes from HKDF over the ECDH secret, with the SHA-256 of the AAD and a custody
    // label as its other inputs.
    keyBytes = CryptoHelpers.hkdfSha256(sharedSecret, CryptoHelpers.sha256(aad), CryptoHelpers.encodeUtf8WithLength("pritabex-contact-custody-v1"))

    val receivePrivate = participantKeys.receivePrivateKey()
    receivePrivateBytes = privateKeyToBytes(receivePrivate)
    val signingPrivate = participantKeys.signingPrivateKey()
    signingPrivateBytes = privateKeyToBytes(signingPrivate)

    // Plaintext is the two fixed 32-byte scalars, followed by the length-prefixed canonical public
    // key set.
    plaintext =
      CryptoHelpers.concatWithLabel(
        "pritabex-contact-custody-plaintext-v1",
        receivePrivateBytes, signingPrivateBytes,
        CryptoHelpers.withLengthPrefix(participantKeys.publicKeySet.canonicalBytes()),
      )

    val ciphertext =
      Cipher.getInstance("AES/GCM/NoPadding").let { cipher ->
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        cipher.doFinal(plaintext)
      }
    // The digest covers every input needed to rebuild the AAD, plus the nonce and ciphertext;
    // verifyDeviceGrantResponse recomputes exactly this.
    val envelopeDigest =
      CryptoHelpers.sha256(
        CryptoHelpers.concatWithLabel(
          "pritabex-contact-custody-carrier-v1", grantEnvelope,
          CryptoHelpers.uint64Bytes(grantEpoch), keySetHash, nonce, ciphertext,
        ),
      )

    val response =
      ContactClipboardDeviceGrantResponse(
        relayDomain = participantKeys.publicKeySet.relayDomain,
        ownerParticipantId = participantKeys.publicKeySet.participantId,
        joinRequestId = joinRequestIdNorm,
        grantingDeviceId = grantingDeviceId,
        grantingDevicePublicKey = grantingDevicePublic.encodeBase64Url(),
        joiningDeviceId = joiningDeviceId,
        joiningDevicePublicKey = joiningDevicePublic.encodeBase64Url(),
        grantEpoch = grantEpoch,
        keySetHash = keySetHash.encodeBase64Url(),
        nonce = nonce.encodeBase64Url(),
        ciphertext = ciphertext.encodeBase64Url(),
        envelopeDigest = envelopeDigest.encodeBase64Url(),
        null,
      )
    // Round-trips the finished wire form through the verifier, so an inconsistent response throws
    // instead of being returned.
    verifyDeviceGrantResponse(response)
    response
  } finally {
    // Secret buffers are zeroed on success and on failure alike; null entries were never reached.
    sharedSecret?.fill(0)
    keyBytes?.fill(0)
    receivePrivateBytes?.fill(0)
    signingPrivateBytes?.fill(0)
    plaintext?.fill(0)
  }
}

/** Checks that the wire form decodes within bounds and that its envelope digest matches its fields. */
private fun verifyDeviceGrantResponse(wire: ContactClipboardDeviceGrantResponse) {
  // Each key must decode within the given byte bounds and then parse as a public key.
  val grantingPublic = ContactClipboardGrant.decodeBoundedKey(wire.grantingDevicePublicKey, 80, 160)
  CryptoHelpers.parsePublicKey(grantingPublic)
  val joiningPublic = ContactClipboardGrant.decodeBoundedKey(wire.joiningDevicePublicKey, 80, 160)
  CryptoHelpers.parsePublicKey(joiningPublic)
  val keySetHash = CryptoHelpers.decodeBase64UrlFixed(32, wire.keySetHash)
  val nonce = CryptoHelpers.decodeBase64UrlFixed(12, wire.nonce)
  val ciphertext = ContactClipboardGrant.decodeBoundedKey(wire.ciphertext, 97, 1024)
  // The relay domain must already be in normalized form; any value that normalization would change
  // is rejected.
  require(wire.relayDomain == CryptoHelpers.normalizeOrigin(wire.relayDomain))
  require(wire.grantEpoch > 0L)
  require(wire.grantingDeviceId.isNotBlank() && wire.grantingDeviceId.length <= 128)
  require(wire.joiningDeviceId.isNotBlank() && wire.joiningDeviceId.length <= 128)

  val grantEnvelope = CryptoHelpers.concatWithLabel(
    "pritabex-contact-device-grant-v1",
    CryptoHelpers.encodeUtf8WithLength(wire.relayDomain),
    CryptoHelpers.uuidToBytes(wire.ownerParticipantId),
    CryptoHelpers.uuidToBytes(wire.joinRequestId),
    CryptoHelpers.encodeUtf8WithLength(wire.grantingDeviceId),
    CryptoHelpers.withLengthPrefix(grantingPublic),
    CryptoHelpers.encodeUtf8WithLength(wire.joiningDeviceId),
    CryptoHelpers.withLengthPrefix(joiningPublic),
  )
  // MessageDigest.isEqual compares the digests in time that does not depend on where they differ.
  require(
    MessageDigest.isEqual(
      CryptoHelpers.sha256(
        CryptoHelpers.concatWithLabel(
          "pritabex-contact-custody-carrier-v1", grantEnvelope,
          CryptoHelpers.uint64Bytes(wire.grantEpoch), keySetHash, nonce, ciphertext,
        ),
      ),
      CryptoHelpers.decodeBase64UrlFixed(32, wire.envelopeDigest),
    ),
  )
}

/**
 * URL-safe alphabet without padding: a 12-byte nonce gives 16 characters, a 32-byte hash 43.
 */
fun ByteArray.encodeBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

/** Fixed 32-byte big-endian scalar of an EC private key. */
fun privateKeyToBytes(privateKey: PrivateKey?): ByteArray {
  // The cast throws for a null or non-EC key.
  val ecKey = (privateKey as ECPrivateKey).s
  // The scalar must be positive and at most 256 bits wide.
  require(ecKey.signum() > 0 && ecKey.bitLength() <= 256)
  // toByteArray is two's-complement, so it may add a leading sign byte (33 bytes) or be shorter
  // than 32 bytes.
  val bytes = ecKey.toByteArray()
  val output = ByteArray(32)
  try {
    // For 33 bytes the copy starts at index 1 at offset 0, dropping the sign byte; for 31 bytes it
    // lands at offset 1, leaving one leading zero.
    bytes.copyInto(output, destinationOffset = 32 - minOf(bytes.size, 32), startIndex = maxOf(0, bytes.size - 32))
    return output
  } finally {
    // Clears the temporary copy of the scalar.
    bytes.fill(0)
  }
}
