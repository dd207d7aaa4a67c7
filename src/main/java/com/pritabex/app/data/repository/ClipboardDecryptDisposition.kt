package com.pritabex.app.data.repository

/**
 * Outcome of decrypting a received clipboard event: decrypted (or plaintext), waiting for a key
 * this device does not hold yet, or invalid.
 */
enum class ClipboardDecryptDisposition {
    Decrypted,
    KeyNotHeld,
    Invalid
}
