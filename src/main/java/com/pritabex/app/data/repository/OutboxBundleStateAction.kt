/*
 * Runs one of two outbox operations for a bundle marker and returns Any, so callers must cast the
 * result. Items returns the rows stored under the marker's built key. FailMatchingBundle reads the
 * same rows and changes their state only when QueueReconciler finds a queued record among them,
 * then returns a Boolean.
 */
package com.pritabex.app.data.repository

internal class OutboxBundleStateAction(
    private val kind: Kind,
    private val repository: BatchUploader,
    private val bundle: ManualTransferBatchMarker
) {
    enum class Kind {
        Items,
        FailMatchingBundle
    }

    suspend operator fun invoke(): Any =
        when (kind) {
            Kind.Items -> repository.outboxDao.getByBundleId(bundle.buildKey())
            Kind.FailMatchingBundle -> {
                val items = repository.outboxDao.getByBundleId(bundle.buildKey())
                if (QueueReconciler.containsQueuedRecord(bundle, items)) {
                    // Moves the rows from the current key to the terminated marker's key, passing
                    // the row count, "failed", 0 and a message shown to the user.
                    repository.outboxDao.transitionBundleState(
                        bundle.buildKey(),
                        bundle.terminate().buildKey(),
                        items.size,
                        "failed",
                        0,
                        "The files were accepted, but this phone could not confirm their delivery. Check the receiving device."
                    )
                    true
                } else {
                    // No queued record was found, so the bundle is left unchanged.
                    false
                }
            }
        }
}
