/*
 * Presents a UiStateFlow as a StateFlow that can be fused, passing collect and getValue straight
 * to the wrapped upstream.
 */
package app.flow;

import app.flow.internal.FusableFlow;

import channels.BufferOverflow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class StateFlowAdapter implements StateFlow, Flow, FusableFlow {

    public final UiStateFlow upstream;

    public StateFlowAdapter(UiStateFlow sharedFlowImpl) {
        upstream = sharedFlowImpl;
    }

    @Override
    public Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        // Fusing is skipped and this is returned when capacity is 0, 1 or -2 together with
        // DROP_OLDEST; for example capacity 1 with DROP_OLDEST returns this, while capacity 2 with
        // DROP_OLDEST, or capacity 0 with SUSPEND, goes to fuseFlow.
        if (((capacity >= 0 && capacity < 2) || capacity == -2)
                && onBufferOverflow == BufferOverflow.DROP_OLDEST) {
            return this;
        }
        return StateFlowFactory.fuseFlow(this, context, capacity, onBufferOverflow);
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        return upstream.collect(collector, continuation);
    }

    @Override
    public Object getValue() {
        return upstream.getValue();
    }
}
