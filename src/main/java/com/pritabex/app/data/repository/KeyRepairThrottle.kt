package com.pritabex.app.data.repository

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds back contact key repairs the relay refused: a key with a recorded retry time is not tried
 * again before that time. A successful repair clears the key.
 */
class KeyRepairThrottle {
    private val blockedUntilMs = ConcurrentHashMap<String, Long>()

    fun clear(key: String) {
        blockedUntilMs.remove(key)
    }

    companion object {
        fun canAttempt(throttle: KeyRepairThrottle, key: String): Boolean {
            val until = throttle.blockedUntilMs[key] ?: return true
            return System.currentTimeMillis() >= until
        }

        /** A refusal without a readable retry time does not block the next attempt. */
        fun recordFailure(throttle: KeyRepairThrottle, key: String, code: String, retryAt: String?) {
            val until = retryAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            if (until == null) {
                throttle.blockedUntilMs.remove(key)
            } else {
                throttle.blockedUntilMs[key] = until
            }
        }
    }
}
