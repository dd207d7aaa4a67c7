package com.pritabex.app.data.repository

/**
 * Counts the rejections of one bundle id through [read] and [write]: [allow] records one more and
 * is true once the bundle was rejected [limit] times in a row; [clear] forgets the bundle.
 */
class RejectionGate(
    private val read: (String) -> Int,
    private val write: (String, Int) -> Unit,
    private val limit: Int = 3,
) {
    fun allow(key: String): Boolean {
        val count = read(key) + 1
        write(key, count)
        return count >= limit
    }

    fun clear(key: String) = write(key, 0)
}
