/*
 * Derives a short fingerprint of a pairing public key that people can compare by eye. It takes
 * SHA-512 over a domain tag, a 0x1F separator and the Base64-decoded key, then shows the first 16
 * digest bytes as eight space-separated groups of four uppercase hex digits (39 characters).
 */
package app.clipboard3

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

object PairingFingerprint {
    val DOMAIN_TAG = "pritabex-pairing-fingerprint-v1".toByteArray(StandardCharsets.UTF_8)

    /**
     * Null, blank or invalid Base64 input yields null instead of throwing.
     */
    fun fingerprintOrNull(publicKeyBase64: String?): String? =
        try {
            publicKeyBase64
                ?.takeIf { it.isNotBlank() }
                ?.let(::fingerprint)
        } catch (e: IllegalArgumentException) {
            null
        }

    fun fingerprint(publicKeyBase64: String): String {
        val publicKey = Base64.getDecoder().decode(publicKeyBase64.trim())
        val input = ByteArray(DOMAIN_TAG.size + 1 + publicKey.size)
        System.arraycopy(DOMAIN_TAG, 0, input, 0, DOMAIN_TAG.size)
        input[DOMAIN_TAG.size] = 0x1F
        System.arraycopy(publicKey, 0, input, DOMAIN_TAG.size + 1, publicKey.size)
        val digest = MessageDigest.getInstance("SHA-512").digest(input)
        return (0 until 8).joinToString(" ") { index ->
            String.format(Locale.ROOT, "%02X%02X", digest[index * 2], digest[index * 2 + 1])
        }
    }
}
