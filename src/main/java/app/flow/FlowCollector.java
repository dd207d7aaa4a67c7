/*
 * Receiving end of a flow: emit takes one value plus a continuation, and callers check its result
 * against the suspension marker.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface FlowCollector {

    public abstract Object emit(Object obj, Continuation continuation);
}
