/*
 * Slot used by SharedFlowImpl, holding an index into that flow and a continuation. matches claims
 * the slot only while index is negative, sets it to the flow's nextIndex, and lowers
 * minCollectorIndex to that value when it is smaller. createContinuations resets index to -1 and
 * slot to null, then returns sflow.wakeupContinuations for the index it held.
 */
package app.flow;

import kotlin.coroutines.Continuation;

import app.flow.internal.ChannelBridge;
import app.flow.internal.SlotState;

import coroutines.CancellableContinuationImpl;

public final class WaiterSlot extends ChannelBridge {

    public CancellableContinuationImpl slot;

    public long index;

    @Override
    public final boolean matches(SlotState state) {
        SharedFlowImpl sflow = (SharedFlowImpl) state;
        if (index >= 0) return false;
        long i = sflow.nextIndex;
        if (i < sflow.minCollectorIndex) sflow.minCollectorIndex = i;
        index = i;
        return true;
    }

    @Override
    public final Continuation[] createContinuations(SlotState state) {
        SharedFlowImpl sflow = (SharedFlowImpl) state;
        long i = index;
        index = -1;
        slot = null;
        return sflow.wakeupContinuations(i);
    }
}
