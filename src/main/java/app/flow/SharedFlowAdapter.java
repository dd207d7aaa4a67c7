/*
 * Exposes a SharedFlowImpl as a plain SharedFlow that can also be fused. collect hands the
 * collector to SharedFlowImpl.collectImpl together with the wrapped upstream. fuse always
 * delegates to StateFlowFactory.fuseFlow with this adapter, whatever capacity and overflow are
 * requested, unlike StateFlowAdapter, which can return itself.
 */
package app.flow;

import app.flow.internal.FusableFlow;

import channels.BufferOverflow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class SharedFlowAdapter implements SharedFlow, Flow, FusableFlow {

    public final SharedFlowImpl upstream;

    public SharedFlowAdapter(SharedFlowImpl sharedFlowImpl) {
        upstream = sharedFlowImpl;
    }

    @Override
    public Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        return StateFlowFactory.fuseFlow(this, context, capacity, onBufferOverflow);
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        return SharedFlowImpl.collectImpl(upstream, collector, continuation);
    }
}
