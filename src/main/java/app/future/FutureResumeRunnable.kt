package app.future

import java.util.concurrent.ExecutionException

/** Resumes [continuation] with the outcome of [future] once the future has completed. */
class FutureResumeRunnable(
    val future: r4.a_2<*>,
    val continuation: x7.h_2<Any?>
) : Runnable {
    override fun run() {
        // Reading a cancelled future would throw, so it is passed to k(null) without being read.
        if (this.future.isCancelled) {
            continuation.k(null)
            return
        }
        try {
            continuation.resumeWith(Result.success(j0.h_2.g(this.future)))
        } catch (e: ExecutionException) {
            // Resumes with the underlying cause rather than the ExecutionException wrapper; the
            // cause must be non-null.
            continuation.resumeWith(Result.failure(e.cause!!))
        }
    }
}
