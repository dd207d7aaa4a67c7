/*
 * A shared FlowCollector that accepts every emitted value and drops it, completing at once without
 * suspending.
 */
package app.flow.internal;

import app.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class IgnoringCollector implements FlowCollector {

    public static final IgnoringCollector INSTANCE = new IgnoringCollector();

    @Override
    public Object emit(Object flow, Continuation continuation) {
        return Unit.INSTANCE;
    }
}
