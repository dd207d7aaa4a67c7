package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem

object BundleChecks {
    /** A bundle is incomplete while it has fewer rows than its item count or a row still queued or uploading. */
    fun hasIncompleteItems(bundle: ManualTransferBatchMarker, rows: List<OutboxItem>): Boolean =
        rows.size < bundle.itemCount || rows.any { it.status == "queued" || it.status == "uploading" }
}
