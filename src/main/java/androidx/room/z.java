/*
 * A Runnable that holds a coroutine context, a cancellable continuation, a database and a block.
 * When run, it starts a y_2 task built from the last three, launched under the stored context. The
 * continuation is handed to that task, and it is also resumed with any Throwable raised inside run
 * before the launch returns, so setup failures still reach the waiting coroutine.
 */
package androidx.room;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

import x7.CancellableContinuation;
import x7.CoroutineLauncher;

public final class z implements Runnable {
    public final CoroutineContext b;
    public final CancellableContinuation c;
    public final x d;
    public final a0_2 e;

    public z(
        CoroutineContext coroutineContext,
        CancellableContinuation cancellableContinuation,
        x database,
        a0_2 block
    ) {
        this.b = coroutineContext;
        this.c = cancellableContinuation;
        this.d = database;
        this.e = block;
    }

    public final void run() {
        CancellableContinuation cancellableContinuation = this.c;
        try {
            // run the work on the given context without its dispatcher; failures resume the continuation
            CoroutineContext context = this.b.minusKey(ContinuationInterceptor.Key);
            y_2 task = new y_2(this.d, cancellableContinuation, this.e, null);
            CoroutineLauncher.launch(context, task);
        } catch (Throwable th) {
            cancellableContinuation.resumeWithException(th);
        }
    }
}
