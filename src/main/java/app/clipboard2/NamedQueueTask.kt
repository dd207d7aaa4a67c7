package app.clipboard2

import android.util.Log
import java.util.concurrent.Executor

/**
 * Runs [task] on the calling thread and hands its result to [callback] on [callbackExecutor]
 * (or right here when there is none); a task that throws is logged under [name] and delivers null.
 */
class NamedQueueTask(
    private val kind: Int,
    private val task: () -> Any?,
    private val name: String,
    private val callbackExecutor: Executor?,
    private val callback: (Any?) -> Any?,
) : Runnable {
    override fun run() {
        val result = try {
            task()
        } catch (e: Exception) {
            Log.w("WorkEnqueuer", "Queue step $name failed", e)
            null
        }
        if (callbackExecutor == null) callback(result) else callbackExecutor.execute { callback(result) }
    }
}
