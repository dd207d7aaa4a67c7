/*
 * A flow that emits SharingCommand.START once to each collector and then finishes, handing the
 * suspension marker back if emit suspends.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class EagerlyStarted implements Flow {

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        Object obj = collector.emit(SharingCommand.START, continuation);
        if (obj == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return obj;
        }
        return Unit.INSTANCE;
    }

}
