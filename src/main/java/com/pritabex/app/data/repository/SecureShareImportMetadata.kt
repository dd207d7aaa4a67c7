/*
 * Describes one stored import and checks that a description read back from disk is well formed and
 * belongs to the expected account scope and session generation. validateForCleanup enforces the
 * structural rules, and validate adds the expiry check on top of them.
 */
package com.pritabex.app.data.repository

data class SecureShareImportMetadata(
    val version: Int,
    val importId: String,
    val scopeId: String,
    val generation: Long,
    val createdAtUnixMs: Long,
    val expiresAtUnixMs: Long,
    val kind: SecureShareImportKind,
    val fileName: String?,
    val payloadLength: Long,
    val payloadSha256: String,
    val chunkSize: Int,
    val chunkCount: Int
) {
    /**
     * Runs every structural check and then expiry, which is strict: with expiresAtUnixMs 601000, a
     * now of 601000 already fails.
     */
    fun validate(nowUnixMs: Long, expectedScopeId: String, expectedGeneration: Long) {
        validateForCleanup(expectedScopeId, expectedGeneration)
        require(nowUnixMs < expiresAtUnixMs)
    }

    /**
     * Every failed check throws IllegalArgumentException. Expiry is left out, so an expired import
     * can still be matched for deletion.
     */
    fun validateForCleanup(expectedScopeId: String, expectedGeneration: Long) {
        require(version == CURRENT_VERSION)
        require(ApiResponseHelpers.isCanonicalUuid(importId))
        require(scopeId == expectedScopeId)
        require(generation == expectedGeneration && generation > 0)
        require(createdAtUnixMs > 0)
        require(
            expiresAtUnixMs > createdAtUnixMs &&
                expiresAtUnixMs - createdAtUnixMs <= MAX_LIFETIME_MS
        )
        require(payloadLength in 1..MAX_PAYLOAD_BYTES)
        require(chunkSize == CHUNK_SIZE)
        // This is ceiling division. 2,500,000 bytes in 1,048,576-byte chunks gives 3,548,575 /
        // 1,048,576 = 3 chunks.
        require(
            chunkCount ==
                ((payloadLength + chunkSize - 1L) / chunkSize).toInt()
        )
        // The digest must be 64 hexadecimal digits, in either case.
        require(
            payloadSha256.length == 64 &&
                payloadSha256.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }
        )
        // File imports must carry a name; other kinds may have none.
        if (kind == SecureShareImportKind.File) {
            require(fileName != null && ApiResponseHelpers.isSanitizedFileName(fileName))
        } else {
            require(fileName == null || ApiResponseHelpers.isSanitizedFileName(fileName))
        }
    }

    companion object {
        const val CURRENT_VERSION = 1
        const val CHUNK_SIZE = 1024 * 1024
        const val MAX_LIFETIME_MS = 10 * 60_000L
        const val MAX_PAYLOAD_BYTES = 1024L * 1024L * 1024L
        const val MAX_CLIPBOARD_BYTES = 4L * 1024L * 1024L
    }
}
