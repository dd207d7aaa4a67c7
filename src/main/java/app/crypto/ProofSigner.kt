package app.crypto

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/** Signs the device-key proof of possession for a server challenge with the device key. */
object ProofSigner {
    /**
     * Signs (SHA256withECDSA, DER, Base64) the UTF-8 lines "pritabex-device-key-proof-v1",
     * flowDomain, serverUrl, the device id (pollToken), challengeId, serverPublicKey and
     * clientPublicKey, joined with '\n'.
     */
    fun derivePopProof(
        clientPrivateKey: String,
        clientPublicKey: String,
        serverPublicKey: String,
        serverUrl: String,
        pollToken: String,
        challengeId: String,
        flowDomain: String,
    ): String {
        val message =
            listOf(
                "pritabex-device-key-proof-v1",
                flowDomain,
                serverUrl.trimEnd('/'),
                pollToken,
                challengeId,
                serverPublicKey,
                clientPublicKey,
            ).joinToString("\n")
        val privateKey =
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(clientPrivateKey)))
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(privateKey)
        signer.update(message.toByteArray(StandardCharsets.UTF_8))
        return Base64.getEncoder().encodeToString(signer.sign())
    }
}
