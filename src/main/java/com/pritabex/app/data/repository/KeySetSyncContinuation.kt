/*
 * Keeps the cache entry, lambda and flags for ContactDeviceGrantRepository.executeAndCheck;
 * invokeSuspend puts the resumed value in pending, not result, sets the top bit of flags and
 * re-enters that method.
 */
package com.pritabex.app.data.repository

// Continuation state for ContactDeviceGrantRepository.executeAndCheck.

class KeySetSyncContinuation(
    val owner: ContactDeviceGrantRepository,
)
{
    var result: Any? = null

    var entry: CacheEntry? = null

    var lambda: ((Any?) -> Any?)? = null

    var pending: Any? = null

    var flags: Int = 0

    fun invokeSuspend(result: Any?): Any? {
        this.pending = result
        this.flags = this.flags or Int.MIN_VALUE
        return owner.executeAndCheck(null, null, this)
    }
}
