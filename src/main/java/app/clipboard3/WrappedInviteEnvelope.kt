/*
 * Bundles base64 ciphertext and nonce strings with a wrap secret as one value.
 */
package app.clipboard3

data class WrappedInviteEnvelope(
    val ciphertextBase64: String,
    val nonceBase64: String,
    val wrapSecret: String
)
