/*
 * A channel flow that wraps an upstream Flow and hands its elements straight to a collector.
 * create builds a new producer over the same upstream with a different context, buffer size and
 * overflow policy. collectInto delegates collection to the upstream.
 */
package app.flow.internal;

import app.channels.BufferOverflow;
import app.flow.Flow;
import app.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class ChannelFlowProducer extends AttemptState {

    public ChannelFlowProducer(Flow flow, CoroutineContext context, int x, BufferOverflow y) {
        super(flow, context, x, y);
    }

    @Override
    public ChannelFlow create(CoroutineContext value, int i, BufferOverflow crossinline) {
        return new ChannelFlowProducer(this.flow, value, i, crossinline);
    }

    @Override
    public Flow upstream() {
        return this.flow;
    }

    /**
     * Passes the suspension marker back so the caller suspends; any other return means collection
     * finished, and it is normalized to Unit.
     */
    @Override
    public Object collectInto(FlowCollector continuation, Continuation channel) {
        Object collect = this.flow.collect(continuation, channel);
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
