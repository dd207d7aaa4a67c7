/*
 * Carries each result of a WorkEnqueuer run to its next step, dropping it once the run's
 * generation is no longer current. Kind 0 receives a Boolean and either completes the run or
 * starts a query whose result goes to kind 1. Kind 1 receives ids for updateIds.
 */
package app.clipboard2

import app.clipboard.SecureStoreProvider
import java.util.UUID

/** Delivers the results of queued work back to [WorkEnqueuer] while its generation is current. */
class SyncCallback(private val generation: Long, private val owner: WorkEnqueuer, private val useQueue: Boolean, private val kind: Int) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?): Unit = when (kind) {
        0 -> run {
            val result = p1 as Boolean
            if (generation != owner.generation) return@run Unit
            when (useQueue) {
                false -> owner.notifyCompletion(generation, result)
                true -> {
                    val queue = owner.queue
                    // The Boolean just received becomes useQueue of the kind 1 callback, which
                    // passes it on to updateIds.
                    val next = SyncCallback(generation, owner, result, 1)
                    val executor = queue.executorService!!
                    val callbackExecutor = queue.callbackExecutor
                    val context = queue.context
                    val query = SecureStoreProvider(context, 6)
                    executor.execute(NamedQueueTask(0, query, "query", callbackExecutor, next))
                }
            }
        }
        else -> run {
            @Suppress("UNCHECKED_CAST")
            val progress = (p1 as List<UUID>?) ?: emptyList()
            if (generation != owner.generation) return@run Unit
            owner.updateIds(progress.iterator(), useQueue, generation)
        }
    }
}
