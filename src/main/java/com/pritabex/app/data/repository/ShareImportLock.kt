package com.pritabex.app.data.repository

/**
 * Gates repeated key repairs per key (relay domain and session). The outcome of each attempt is
 * recorded with its retryable flag: a retryable failure lets the next check through, a final one
 * blocks the key until it succeeds elsewhere or is evicted.
 */
class ShareImportLock {
    internal class Outcome(val code: String, val retryable: Boolean)

    internal val entries = LinkedHashMap<String, Outcome>()

    @Synchronized
    fun canImport(key: String): Boolean = entries[key]?.retryable ?: true

    @Synchronized
    fun markSucceeded(key: String) {
        entries.remove(key)
    }

    @Synchronized
    fun markFailed(key: String, code: String, retryable: Boolean) {
        entries[key] = Outcome(code, retryable)
    }

    @Synchronized
    fun evict(key: String) {
        entries.remove(key)
    }
}
