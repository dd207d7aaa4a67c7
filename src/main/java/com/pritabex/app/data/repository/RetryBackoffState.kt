/*
 * Mutable retry bookkeeping: fixed 30 s, 2 min and 10 min delays, ordered pending ids, attempt
 * counts and an exhausted flag.
 */
package com.pritabex.app.data.repository

class RetryBackoffState {
        val backoffMs = listOf(30_000L, 120_000L, 600_000L)
        var pendingIds: LinkedHashSet<String>? = null
        var attempts = 0
        var maxAttempts = 0
        var exhausted = false
    }
