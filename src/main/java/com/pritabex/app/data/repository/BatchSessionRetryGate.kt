package com.pritabex.app.data.repository

import java.util.concurrent.ConcurrentHashMap

/**
 * A batch the relay rejected for a stale session gets one re-authenticated retry: the first
 * rejection per batch key asks for it, later ones fall through until the key is cleared.
 */
class BatchSessionRetryGate {
    private val retried = ConcurrentHashMap.newKeySet<String>()

    fun shouldRetry(key: String): Boolean = retried.add(key)

    fun clear(key: String) {
        retried.remove(key)
    }
}
