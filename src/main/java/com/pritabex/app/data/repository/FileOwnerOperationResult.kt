package com.pritabex.app.data.repository

/** How importing the device grant for a file owner ended. */
enum class FileOwnerOperationResult {
    Imported,
    None,
    NotAttempted,
    Transient,
}
