package app.clipboard2

import androidx.compose.foundation.text.p_2
import app.clipboard.DispatchLambda
import app.dispatch.TaskRunnable
import app.share.upload.ConfigHandler
import com.pritabex.app.data.repository.NoticeAction
import java.util.UUID

/**
 * Runs one queued job at a time, and pendingResult holds a single waiting value.
 */
class WorkEnqueuer(val queue: ConfigHandler) {
    var inProgress = false

    var pendingResult: Boolean? = null

    /**
     * Every step compares its captured generation with this one and stops on a mismatch, so older
     * runs end without effect.
     */
    var generation: Long = 0L

    val callbacks = ArrayList<() -> Unit>()

    /**
     * Starts any pending run first; callbacks fire only when nothing is running or waiting, once
     * each, because the list is cleared before they run.
     */
    fun finishGeneration(l: Long) {
        if ((l != generation)) return
        inProgress = false
        dispatchPending()
        if (inProgress || pendingResult != null) return
        callbacks.toList().also { callbacks.clear() }.forEach { it.invoke() }
    }

    /**
     * Updates ids one at a time, each started from the previous one's completion; an empty
     * iterator goes straight to completion.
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
            val update = NoticeAction(context, z, next, 3)
            executor.execute(NamedQueueTask(0, update, "update", callbackExecutor, DispatchLambda(onUpdated, 15)))
        }
    }

    fun notifyCompletion(l: Long, z: Boolean) {
        if (l != generation) return
        val onStored: (Any?) -> Unit = { finishGeneration(l) }
        val executor = queue.executorService!!
        val callbackExecutor = queue.callbackExecutor
        val context = queue.context
        val enqueue = p_2(context, z, 2)
        executor.execute(NamedQueueTask(0, enqueue, "enqueue", callbackExecutor, DispatchLambda(onStored, 16)))
    }

    fun dispatchPending() {
        when {
            inProgress -> Unit
            !(pendingResult != null) -> Unit
            else -> {
                val p: Boolean = pendingResult ?: return
                pendingResult = null
                // Marked busy before submitting, so later dispatchPending calls do nothing until
                // finishGeneration.
                inProgress = true
                val u = generation
                val callback = SyncCallback(u, this, p, 0)
                val executor = queue.executorService!!
                val context = queue.context
                val callbackExecutor = queue.callbackExecutor
                executor.execute(TaskRunnable(context, callbackExecutor, callback, 5))
            }
        }
    }
}
