/*
 * A scoped coroutine whose reaction to a failed child depends on the mode chosen at construction.
 */
package app.flow.internal;

import app.coroutines.ScopedCoroutine;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class CatchingChannel extends ScopedCoroutine {
    public final int mode;

    public CatchingChannel(CoroutineContext i, Continuation c, int coroutineContext) {
        super(c, i);
        this.mode = coroutineContext;
    }

    /**
     * In mode 0 a CachedAccountKey failure is reported as handled without cancelling this
     * coroutine, and other failures go to cancelImpl; any other mode returns false without calling
     * cancelImpl.
     */
    @Override
    public boolean childCancelled(Throwable block) {
        switch (this.mode) {
            case 0:
                return block instanceof CachedAccountKey ? true : cancelImpl(block);
            default:
                return false;
        }
    }
}
