package com.pritabex.app.data.repository

internal class SecureShareImportStore {
    private data class ImportScope(
        val scopeId: String,
        val generation: Long
    )

    private data class ContentDigest(
        val length: Long,
        val sha256: String
    )

    /**
     * The tag is appended to the ciphertext, and the generated equality compares these ByteArrays
     * by reference.
     */
    private data class EncryptedChunk(
        val nonce: ByteArray,
        val ciphertextAndTag: ByteArray
    )
}
