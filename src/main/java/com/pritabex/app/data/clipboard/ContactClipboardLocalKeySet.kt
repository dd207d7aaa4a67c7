/*
 * Holds a contact's own key material: the public key set plus the PKCS#8 bytes of its receive and
 * signing private keys. Private keys are parsed again on every call rather than cached.
 * validatePrivateKeyBinding checks that both private keys match the public points before they are
 * used.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyAgreement

data class ContactClipboardLocalKeySet(
    val publicKeySet: ContactClipboardPublicKeySet,
    val receivePrivatePkcs8: ByteArray,
    val signingPrivatePkcs8: ByteArray
) {
    fun receivePrivateKey(): PrivateKey = CryptoHelpers.parsePrivateKey(receivePrivatePkcs8)

    fun signingPrivateKey(): PrivateKey = CryptoHelpers.parsePrivateKey(signingPrivatePkcs8)

    /**
     * Signs with ECDSA over SHA-256 and converts the DER output to the raw form that
     * verifyEcdsaSignature takes and that selfSignature stores in 64 bytes.
     */
    fun sign(value: ByteArray): ByteArray =
        CryptoHelpers.derToRawSignature(
            Signature.getInstance("SHA256withECDSA").run {
                initSign(signingPrivateKey())
                update(value)
                sign()
            }
        )

    // Checks that both private keys belong to the public key set: the signing key by a
    // sign/verify round trip, the receive key by an ECDH exchange with a fresh key pair.
    fun validatePrivateKeyBinding() {
        val receivePrivate = receivePrivateKey()
        val signingPrivate = signingPrivateKey()
        // A fixed, length-prefixed label that serves only as the message for this sign/verify
        // round trip.
        val probe = CryptoHelpers.encodeUtf8WithLength("samplelink-contact-private-key-binding-v1")
        val probeSignature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signingPrivate)
            update(probe)
            sign()
        }
        require(
            CryptoHelpers.verifyEcdsaSignature(
                ContactClipboardPublicKeySet.publicKeyFromRaw(publicKeySet.signingPublicKey),
                probe,
                CryptoHelpers.derToRawSignature(probeSignature)
            )
        ) { "Contact signing private key does not match the public key set." }

        // A throwaway P-256 pair acts as the peer, so the receive key is tested against a point it
        // has never seen.
        val peerPair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        val senderSecret = KeyAgreement.getInstance("ECDH").run {
            init(receivePrivate)
            // The peer key goes through rawPublicKey and back, the same raw-point path the stored
            // keys take.
            doPhase(
                ContactClipboardPublicKeySet.publicKeyFromRaw(
                    ContactClipboardPublicKeySet.rawPublicKey(peerPair.public)
                ),
                true
            )
            generateSecret()
        }
        val recipientSecret = KeyAgreement.getInstance("ECDH").run {
            init(peerPair.private)
            doPhase(ContactClipboardPublicKeySet.publicKeyFromRaw(publicKeySet.receivePublicKey), true)
            generateSecret()
        }
        // The secrets are equal only if receivePrivate is the private half of receivePublicKey,
        // and the comparison takes the same time wherever the bytes differ.
        require(MessageDigest.isEqual(senderSecret, recipientSecret)) {
            "Contact receive private key does not match the public key set."
        }
    }
}
