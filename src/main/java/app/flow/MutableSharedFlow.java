/*
 * A shared flow that can also be written to: emit goes through a continuation, tryEmit returns a
 * boolean without one, and reset takes no arguments.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface MutableSharedFlow extends SharedFlow, FlowCollector {

    @Override
    public abstract Object emit(Object obj, Continuation continuation);

    public abstract boolean tryEmit(Object obj);

    public abstract void reset();
}
