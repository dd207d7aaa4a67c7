/*
 * A worker factory that never builds a worker: createWorker returns null for every class name and
 * parameter set.
 */
package app.worker

import android.content.Context
import androidx.work.WorkerParameters
import format.AppForegroundState

internal object NullWorkerFactory : AppForegroundState() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ClipShareAction? = null
}
