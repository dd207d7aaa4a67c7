/*
 * Holds the state and last result for SyncWorker.performSync between suspensions and re-enters
 * that method on resume. The file-level suppression lets it use ContinuationImpl and Result.value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.clipboard2

import com.pritabex.app.service.SyncWorker
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Resumes [SyncWorker.performSync] after a suspension. */
class SyncResumeContinuation(private val worker: SyncWorker, continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    var resumeState: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the top bit and keeps the lower bits, so 2 becomes 2 or Int.MIN_VALUE. performSync
        // is then called again with this same object.
        this.resumeState = this.resumeState or Int.MIN_VALUE
        return this.worker.performSync(this)
    }
}
