package com.pritabex.app.data.model

/**
 * One admitted item of an own-device batch: its index and the digest of its admission.
 */
data class ManualOwnBatchAdmittedItem(
    val index: Int,
    val admissionDigest: String
)
