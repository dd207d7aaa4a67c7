/*
 * Describes one upload into a shared folder and turns it into request headers.
 */
package com.pritabex.app.data.repository

data class SharedFolderUploadPlan(
    val relativePath: String,
    val fileName: String,
    val operationId: String,
    val logicalContentHash: String?,
    val logicalSizeBytes: Long?,
    val encrypted: Boolean,
) {
    /**
     * The operation id is always sent, and the hash and size only when known; for example, size
     * 2048 with no hash gives two headers.
     */
    fun toUploadHeaders(): Map<String, String> = buildMap {
        put("X-Upload-Operation-Id", operationId)
        logicalContentHash?.let { put("X-Logical-Content-Hash", it) }
        logicalSizeBytes?.let { put("X-Logical-Size-Bytes", it.toString()) }
    }
}
