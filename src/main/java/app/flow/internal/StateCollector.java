/*
 * A FlowCollector with two behaviors, chosen by which constructor is used. The first constructor
 * sets kind 0 and forwards each value to a downstream collector. It does this by running the value
 * undispatched in the stored coroutine context, using thread-context elements captured at
 * construction. The second sets kind 1 and watches DeviceLockedState values. When the observed
 * list holds more than one item, it sets a boolean state to true and copies the progress into a
 * float state.
 */
package app.flow.internal;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.lifecycle.k0_2;
import app.coroutines.ThreadContexts;
import app.flow.FlowCollector;
import app.gesture.DeviceLockedState;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class StateCollector implements FlowCollector {
    public final int kind;
    public final Object context;
    public final Object scope;
    public final Object floatState;

    public StateCollector(FlowCollector collector, CoroutineContext context) {
        this.kind = 0;
        this.context = context;
        // Captured once here, so each emit reuses the thread-context elements of the same context
        // instead of recomputing them.
        this.scope = ThreadContexts.threadContextElements(context);
        this.floatState = new k0_2(collector, null, 3);
    }

    public StateCollector(State context, MutableState scope, MutableFloatState floatState) {
        this.kind = 1;
        this.context = context;
        this.scope = scope;
        this.floatState = floatState;
    }

    @Override
    public Object emit(Object context, Continuation value) {
        switch (kind) {
            case 0:
                {
                    Object result = AccountProfileRefresher.withContextUndispatched((CoroutineContext) this.context, context, this.scope, (k0_2) this.floatState, value);
                    // Propagates the suspension marker so the caller suspends; a completed result
                    // is reduced to Unit.
                    return result != IntrinsicsKt.getCOROUTINE_SUSPENDED() ? Unit.INSTANCE : result;
                }
            default:
                DeviceLockedState deviceLockedState = (DeviceLockedState) context;
                // With a list of 0 or 1 items the emission is ignored; with two items the flag
                // becomes true and the float takes the emitted progress.
                if (((List) ((State) this.context).getValue()).size() > 1) {
                    ((MutableState) scope).setValue(Boolean.TRUE);
                    ((MutableFloatState) floatState).setFloatValue(deviceLockedState.progress);
                }
                return Unit.INSTANCE;
        }
    }
}
