/*
 * Adapts a send channel into a FlowCollector, so each emitted value is sent to the channel in
 * order.
 */
package app.flow.internal;

import app.channels.ChannelSink;
import app.channels.SendChannel;
import app.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class DelegatingCollector implements FlowCollector {

    public final ChannelSink sink;

    public DelegatingCollector(SendChannel flowCollector) {
        this.sink = flowCollector;
    }

    /**
     * The send may suspend when the channel cannot take the value yet; the marker is returned as
     * is, and a completed send becomes Unit.
     */
    @Override
    public Object emit(Object bindings, Continuation c) {
        Object flow = this.sink.send(bindings, c);
        if (flow == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return flow;
        }
        return Unit.INSTANCE;
    }
}
