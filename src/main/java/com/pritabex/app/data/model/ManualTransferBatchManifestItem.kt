/*
 * Describes one file in a batch manifest by index, name, byte size and content hash, with optional
 * e2e admission and digest fields that default to null.
 */
package com.pritabex.app.data.model

import com.pritabex.app.data.clipboard.ManualTransferAdmission

data class ManualTransferBatchManifestItem(
    val index: Int,
    val fileName: String,
    val sizeBytes: Long,
    val contentHash: String,
    val e2e: ManualTransferAdmission? = null,
    val e2eDigest: String? = null,
)
