package com.pritabex.app.data.repository

/** What a batch needs next, from the server's status of it. */
enum class BatchNextStep {
    Upload,
    FinalizeCommitted,
    FinalizeTerminal,
    Retry,
}
