/*
 * Disposable handle that cancels a runnable posted to a host's main handler.
 */
package app.coroutines;

import coroutines.DisposableHandle;
import coroutines.HandlerRunnable;

public final class HandlerDisposable implements DisposableHandle {

    public final AnimatedViewHost handler;

    public final HandlerRunnable runnable;

    public HandlerDisposable(AnimatedViewHost handler, HandlerRunnable runnable) {
        this.handler = handler;
        this.runnable = runnable;
    }

    /**
     * Passes the stored runnable to mainHandler.removeCallbacks, so a post that has not run yet is
     * dropped.
     */
    @Override
    public final void dispose() {
        HandlerRunnable runnable = this.runnable;
        handler.mainHandler.removeCallbacks(runnable);
    }
}
