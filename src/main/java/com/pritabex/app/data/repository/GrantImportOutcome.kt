package com.pritabex.app.data.repository

/** How a guarded grant import ended. */
enum class GrantImportOutcome {
    Imported,
    NotAttempted,
    Refused,
    Transient,
}
