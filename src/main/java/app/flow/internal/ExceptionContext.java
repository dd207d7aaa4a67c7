/*
 * Pairs a coroutine context with a Throwable. Every context operation delegates to base, so
 * lookups, folding and combination behave exactly as in the wrapped context, while cause is kept
 * alongside.
 */
package app.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {

    public final CoroutineContext base;
    public final Throwable cause;

    public ExceptionContext(CoroutineContext throwable, Throwable context) {
        this.base = throwable;
        this.cause = context;
    }

    @Override
    public Element get(Key key) {
        return this.base.get(key);
    }

    @Override
    public Object fold(Object key, Function2 value) {
        return this.base.fold(key, value);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        // minusKey and plus return results from base alone, so the context they produce no longer
        // carries cause.
        return this.base.minusKey(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.base.plus(context);
    }
}
