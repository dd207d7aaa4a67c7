/*
 * Declares the one operation every flow here offers: collect, which pushes values into a
 * FlowCollector and may suspend through the continuation.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface Flow {

    public abstract Object collect(FlowCollector flowCollector, Continuation continuation);
}
