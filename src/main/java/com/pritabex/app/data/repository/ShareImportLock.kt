package com.pritabex.app.data.repository

/**
 * Gates repeated key repairs per key (relay domain and session). The outcome of each attempt is
 * recorded with its retryable flag: a retryable failure lets the next check through, a final one
 * blocks the key until it succeeds elsewhere or is evicted.
 */
class ShareImportLock {
    private class Outcome(val code: String, val retryable: Boolean)

    private val failures = LinkedHashMap<String, Outcome>()

    @Synchronized
    fun canImport(key: String): Boolean = failures[key]?.retryable ?: true

    @Synchronized
    fun markSucceeded(key: String) {
        failures.remove(key)
    }

    @Synchronized
    fun markFailed(key: String, code: String, retryable: Boolean) {
        failures[key] = Outcome(code, retryable)
    }

    @Synchronized
    fun evict(key: String) {
        failures.remove(key)
    }
}
