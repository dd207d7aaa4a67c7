package app.clipboard2

/**
 * In-memory lease on the active foreground transfer.
 */
data class ForegroundTransferLease(
    val operationId: String,
    val owner: ForegroundTransferOwner,
    val fileName: String,
    val isUpload: Boolean,
)
