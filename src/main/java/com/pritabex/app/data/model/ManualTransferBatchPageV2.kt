package com.pritabex.app.data.model

/**
 * One page of sent batch manifests; nextAfterBatchId is null on the last page.
 */
data class ManualTransferBatchPageV2(
    val batches: List<ManualTransferBatchManifestV2>,
    val nextAfterBatchId: String? = null
)
