/*
 * Runs one cleanup on the queue: kind 0 cleans it, and any other kind drains it.
 */
package com.pritabex.app.data.repository

class QueueCleanupTask(
    private val kind: Int,
    private val cleaner: QueueCleaner,
    private val queue: CleanupQueue,
) {
    suspend operator fun invoke() {
        when (kind) {
            0 -> cleaner.cleanQueue(queue)
            else -> cleaner.drainQueue(queue)
        }
    }
}
