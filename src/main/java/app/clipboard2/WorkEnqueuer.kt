/*
 * Runs a background chain that passes the Wi-Fi-only transfer preference into the manual transfer
 * work it updates and enqueues through WorkManager. dispatchPending takes pendingResult and has
 * TaskRunnable read the preference for SyncCallback. When the pending value was true, queried ids
 * are updated one by one in updateIds. notifyCompletion then enqueues the unique work, and
 * finishGeneration ends the run. Each step stops once generation has moved on, which
 * resetForSessionExit causes.
 */
package app.clipboard2

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import app.clipboard3.SessionStore
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WorkEnqueuer(val queue: Queue) {
    /** Where the steps run: [executorService] in the background, results on [callbackExecutor]. */
    class Queue(val context: Context, val executorService: ExecutorService?, val callbackExecutor: Executor)

    companion object {
        @Volatile
        private var shared: WorkEnqueuer? = null

        /** The one enqueuer of the process, created on first use with callbacks on callbackExecutor. */
        fun forContext(context: Context, callbackExecutor: Executor): WorkEnqueuer =
            shared ?: synchronized(this) {
                // The second null check under the lock keeps two first callers from creating two
                // enqueuers. Only the application context is kept, and later callers'
                // callbackExecutor is ignored.
                shared ?: WorkEnqueuer(Queue(context.applicationContext, Executors.newSingleThreadExecutor(), callbackExecutor)).also { shared = it }
            }
    }

    /**
     * Set by dispatchPending until finishGeneration or a reset; while it is true, no new run
     * starts.
     */
    var inProgress = false

    /**
     * The request for the next run; non-null means a run is waiting. True makes that run update
     * existing work ids before it enqueues.
     */
    var pendingResult: Boolean? = null

    /**
     * Every step captures this value and stops when it no longer matches.
     */
    var generation: Long = 0L

    val callbacks = ArrayList<() -> Unit>()

    /**
     * Clears inProgress and starts any run requested meanwhile, then runs the waiting callbacks
     * only if that left the enqueuer idle.
     */
    fun finishGeneration(l: Long) {
        if ((l != generation)) return
        inProgress = false
        dispatchPending()
        if (inProgress || pendingResult != null) return
        // The list is copied and cleared before anything runs, so callbacks added during the run
        // wait for the next idle point.
        callbacks.toList().also { callbacks.clear() }.forEach { it.invoke() }
    }

    /**
     * Updates the work for one id at a time; the next id is taken only when the previous update's
     * callback arrives. An exhausted iterator moves on to notifyCompletion with z.
     */
    fun updateIds(iterator: Iterator<UUID>, z: Boolean, l: Long) {
        if (l != generation) return
        if (!iterator.hasNext()) {
            notifyCompletion(l, z)
        } else {
            val next = iterator.next()
            val onUpdated: (Any?) -> Unit = { updateIds(iterator, z, l) }
            val executor = queue.executorService!!
            val callbackExecutor = queue.callbackExecutor
            val context = queue.context
            // get() blocks the executor thread until WorkManager finishes the update.
            val update = { WorkManager.getInstance(context).updateWork(SyncScheduler.buildManualTransfer(z, next)).get() }
            executor.execute(NamedQueueTask(0, update, "update", callbackExecutor, onUpdated))
        }
    }

    fun notifyCompletion(l: Long, z: Boolean) {
        if (l != generation) return
        val onStored: (Any?) -> Unit = { finishGeneration(l) }
        val executor = queue.executorService!!
        val callbackExecutor = queue.callbackExecutor
        val context = queue.context
        val enqueue = {
            WorkManager.getInstance(context).enqueueUniqueWork("pritabex_manual_transfer_queue", ExistingWorkPolicy.KEEP, SyncScheduler.buildManualTransfer(z, null)).result.get()
        }
        executor.execute(NamedQueueTask(0, enqueue, "enqueue", callbackExecutor, onStored))
    }

    /** Ends every run of the current generation and cancels the queued manual transfer work. */
    fun resetForSessionExit() {
        // Raising the generation makes callbacks already in flight stop at their next check; for
        // example, a run of generation 3 ends once this sets 4.
        generation++
        inProgress = false
        pendingResult = null
        callbacks.clear()
        val context = queue.context
        queue.executorService!!.execute { WorkManager.getInstance(context).cancelUniqueWork("pritabex_manual_transfer_queue") }
    }

    fun dispatchPending() {
        when {
            inProgress -> Unit
            !(pendingResult != null) -> Unit
            else -> {
                val p: Boolean = pendingResult ?: return
                pendingResult = null
                inProgress = true
                val u = generation
                // useQueue is the taken pending value. TaskRunnable kind 5 reads the Wi-Fi-only
                // preference and passes it to this callback on callbackExecutor.
                val callback = SyncCallback(u, this, p, 0)
                val executor = queue.executorService!!
                val context = queue.context
                val callbackExecutor = queue.callbackExecutor
                executor.execute(TaskRunnable(context, callbackExecutor, callback, 5))
            }
        }
    }
}

/**
 * Work posted for a context; [kind] selects it. Kind 3 runs on [executor] and hands the app's
 * [WorkEnqueuer] to [callback]; any other kind reads the Wi-Fi-only transfer preference and
 * delivers it to [callback] on [executor].
 */
class TaskRunnable(
    private val context: Context,
    private val executor: Executor,
    private val callback: (Any?) -> Any?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val deliver = callback
        when (kind) {
            // Kind 3 calls the callback directly on the running thread, not through executor.
            3 -> deliver(WorkEnqueuer.forContext(context, executor))
            else -> {
                // The preference is read on the running thread, and only the delivery moves to
                // executor.
                val wifiOnly = SessionStore(context).isWifiOnlyTransfers
                executor.execute { deliver(wifiOnly) }
            }
        }
    }
}
