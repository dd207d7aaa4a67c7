/*
 * Hashes clipboard plain text and records the hash with a timestamp in a shared map, pruned by age
 * and size.
 */
package app.clipboard

import java.security.MessageDigest

object FingerprintCache {
    val cache = ClipFingerprintCache()

    fun remember(plainText: String) {
        val fingerprint = MessageDigest.getInstance("SHA-256").run {
            update("text/plain".toByteArray())
            // A zero byte separates the type label from the text.
            update(0.toByte())
            update(plainText.toByteArray())
            digest().joinToString("") { "%02x".format(it) }
        }

        val now = System.currentTimeMillis()
        // Pruning and insertion share one lock on the cache.
        synchronized(cache) {
            val seen = cache.seen
            // Drop stale entries, then keep only the 32 most recent fingerprints
            seen.entries.removeAll { now - it.value > 30_000L }
            seen[fingerprint] = now
            while (seen.size > 32) {
                seen.remove(seen.keys.first())
            }
        }
    }
}
