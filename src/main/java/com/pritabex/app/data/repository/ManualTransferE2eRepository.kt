package com.pritabex.app.data.repository

internal class ManualTransferE2eRepository {
    /**
     * Pairs an operation with its digest; the generated equality compares both fields.
     */
    private data class Sent(val operation: String, val digest: String)
}
