/*
 * Stateless helpers for manual transfers. They reduce a path to a bare file name and plan
 * shared-folder uploads. When every device supports it, the plan's content hash is keyed with the
 * folder key. They also parse stored batch record strings into ManualTransferBatchMarker values.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.FolderE2ePolicyResponse
import java.io.File
import java.util.UUID
import app.clipboard3.KeyDerivation

internal object ManualTransferHelpers {
    /**
     * Only the last path segment is kept, so "../a.txt" becomes "a.txt", and a blank, "." or ".."
     * result falls back to "file".
     */
    fun sanitizeFileName(fileName: String): String {
        val name = File(fileName).name
        return name.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "file"
    }

    fun buildUploadEntry(
        relativePath: String,
        plaintextSha256: String,
        sizeBytes: Long,
        policy: FolderE2ePolicyResponse,
        folderId: String,
        folderKey: ByteArray?
    ): SharedFolderUploadPlan {
        val operationId = UUID.randomUUID().toString().replace("-", "")
        val name = relativePath.substringAfterLast('/')
        // Without E2E the plan carries no hash or size, and the folder key is never needed.
        if (!policy.e2eEnabled) return SharedFolderUploadPlan(relativePath, name, operationId, null, null, false)
        val key = requireNotNull(folderKey) { "An E2E folder upload needs the folder key." }
        // If any device lacks keyed-hash support, the plain SHA-256 hex is used unchanged.
        val logicalHash =
            if (policy.allDevicesSupportKeyedContentHash) {
                keyedContentHash(plaintextSha256, key, folderId)
            } else {
                plaintextSha256
            }
        return SharedFolderUploadPlan(relativePath, name, operationId, logicalHash, sizeBytes, true)
    }

    private fun keyedContentHash(plaintextSha256Hex: String, folderKey: ByteArray, folderId: String): String {
        require(plaintextSha256Hex.length == 64) { "A 64-character hex SHA-256 is required." }
        require(plaintextSha256Hex.length % 2 == 0)
        // Each byte comes from two hex characters: "a3" gives high 10 and low 3, which makes 0xA3.
        // Character.digit returns -1 for a non-hex character, and the require below rejects it.
        val digest = ByteArray(plaintextSha256Hex.length / 2)
        for (i in digest.indices) {
            val high = Character.digit(plaintextSha256Hex[i * 2], 16)
            val low = Character.digit(plaintextSha256Hex[i * 2 + 1], 16)
            require(high >= 0 && low >= 0) { "Not hex." }
            digest[i] = (low or (high shl 4)).toByte()
        }
        require(folderKey.size == 32) { "Folder key must be 32 bytes." }
        require(folderId.isNotBlank()) { "folderId is required." }
        // Extract-and-expand key derivation bound to the folder id.
        val info = KeyDerivation.contextLabel + byteArrayOf(0) + folderId.trim().toByteArray(Charsets.UTF_8)
        val prk = KeyDerivation.hmacSha256(ByteArray(32), folderKey)
        val first = KeyDerivation.hmacSha256(prk, info + byteArrayOf(1))
        val second = KeyDerivation.hmacSha256(prk, first + info + byteArrayOf(2))
        prk.fill(0)
        val (sivKey, streamKey) = first to second
        try {
            // The first 16 bytes of an HMAC over the digest form the SIV, which seeds the
            // keystream that is XORed over the digest.
            val siv = KeyDerivation.hmacSha256(sivKey, digest).copyOf(16)
            val stream = KeyDerivation.encryptCounterBlock(streamKey, siv)
            val masked = ByteArray(digest.size)
            for (i in masked.indices) {
                masked[i] = (digest[i].toInt() xor stream[i].toInt()).toByte()
            }
            // The result is "k1:" followed by 16 SIV bytes and 32 masked bytes in lower-case hex,
            // 99 characters in all.
            return "k1:" + (siv + masked).joinToString("") { "%02x".format(it) }
        } finally {
            // Both derived keys are zeroed even if encryption throws.
            sivKey.fill(0)
            streamKey.fill(0)
        }
    }

    /**
     * Returns null when the value is null or when its first ':' field is not "batch".
     */
    fun parseBatchRecord(value: String?): ManualTransferBatchMarker? {
        val parts = value?.split(':') ?: return null
        if (parts.firstOrNull() != "batch") return null
        // Branches are tried in order, so a six-field "canceling" record with a 64-character third
        // field and "fresh" last matches the first branch, not the third. For example,
        // "batch:pending:<64 chars>:c1:5:fresh" gives a fresh marker with count 5. A non-numeric
        // count, or any count outside 2..100, gives null.
        return when {
            parts.size == 6 &&
                parts[1] in setOf("pending", "canceling") &&
                parts[2].length == 64 &&
                parts[5] == "fresh" -> {
                val count = parts[4].toIntOrNull() ?: return null
                ManualTransferBatchMarker(count, parts[1], parts[2], parts[3], null, true)
            }

            parts.size == 5 &&
                parts[1] in setOf("pending", "canceling", "failing", "terminal") &&
                parts[2].length == 64 -> {
                val count = parts[4].toIntOrNull() ?: return null
                ManualTransferBatchMarker(count, parts[1], parts[2], parts[3])
            }

            // In this layout the count is the sixth field, and the third field is passed after the
            // fourth.
            parts.size == 6 && parts[1] in setOf("ready", "canceling", "failing", "committed") -> {
                val count = parts[5].toIntOrNull() ?: return null
                ManualTransferBatchMarker(count, parts[1], parts[2], parts[4], parts[3])
            }

            // Older record layouts without the 64-character field.
            parts.size == 4 && parts[1] in setOf("pending", "canceling", "failing", "terminal") -> {
                // An empty string stands in for the missing 64-character field.
                val count = parts[3].toIntOrNull() ?: return null
                ManualTransferBatchMarker(count, parts[1], "", parts[2])
            }

            parts.size == 5 && parts[1] in setOf("ready", "canceling", "failing", "committed") -> {
                val count = parts[4].toIntOrNull() ?: return null
                ManualTransferBatchMarker(count, parts[1], "", parts[3], parts[2])
            }

            else -> null
        }?.takeIf { it.itemCount in 2..100 }
    }
}
