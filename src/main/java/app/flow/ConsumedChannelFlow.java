/*
 * Exposes a ReceiveChannel as a flow built on ChannelFlow. While capacity stays at -3, the value
 * the short constructor sets, collect emits straight from the channel through
 * StateFlowFactory.emitAllImpl and produceImpl returns the channel itself; any other capacity goes
 * through the superclass. When consume is true, an atomic flag lets only the first collection or
 * production on an instance proceed, and later ones throw IllegalStateException. create and
 * dropChannelOperators return new instances over the same channel, each starting with the flag
 * clear.
 */
package app.flow;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import app.flow.internal.ChannelFlow;
import app.flow.internal.DelegatingCollector;

import channels.BufferOverflow;
import channels.ReceiveChannel;
import channels.SendChannel;

import coroutines.CoroutineScope;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Special Flow implementation that supports [consumeAsFlow]'s unique requirements.
 */
public final class ConsumedChannelFlow extends ChannelFlow {

    /**
     * 0 until the first consuming use, then 1 for the life of this instance; changed only through
     * consumedUpdater.
     */
    private volatile int consumed$volatile;

    public final ReceiveChannel channel;

    public final boolean consume;
    /**
     * newUpdater finds the field by name and requires it to be a volatile int, so renaming
     * consumed$volatile makes class initialisation fail.
     */
    public static final AtomicIntegerFieldUpdater consumedUpdater = AtomicIntegerFieldUpdater.newUpdater(ConsumedChannelFlow.class, "consumed$volatile");

    public ConsumedChannelFlow(ReceiveChannel channel, boolean consume) {
        // Starts at capacity -3 with SUSPEND overflow and an empty context, which sends collect
        // down its direct path.
        this(channel, consume, EmptyCoroutineContext.INSTANCE, -3, BufferOverflow.SUSPEND);
    }

    public ConsumedChannelFlow(ReceiveChannel channel, boolean consume, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.channel = channel;
        this.consume = consume;
        consumed$volatile = 0;
    }

    @Override
    public final String additionalToStringProps() {
        return "channel=" + channel;
    }

    @Override
    public final Object collectTo(SendChannel scope, Continuation continuation) {
        Object obj = StateFlowFactory.emitAllImpl(new DelegatingCollector(scope), channel, consume, continuation);
        // The suspension marker must go back to the caller as is; any completed result becomes
        // Unit.
        if (obj == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return obj;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final ChannelFlow create(CoroutineContext coroutineContext, int bufferCap, BufferOverflow bufferOverflow) {
        return new ConsumedChannelFlow(channel, consume, coroutineContext, bufferCap, bufferOverflow);
    }

    @Override
    public final Flow dropChannelOperators() {
        return new ConsumedChannelFlow(channel, consume);
    }

    @Override
    public final ReceiveChannel produceImpl(CoroutineScope coroutineScope) {
        if (consume) {
            // getAndSet returns the old value, so among racing callers only one sees 0 and
            // continues.
            if (consumedUpdater.getAndSet(this, 1) != 0) {
                throw new IllegalStateException("ReceiveChannel.consumeAsFlow can be collected just once");
            }
        }
        if (capacity == -3) {
            return channel;
        }
        return super.produceImpl(coroutineScope);
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        // This path checks the flag itself, since it reads the channel here without calling
        // produceImpl.
        if (capacity == -3) {
            boolean shouldConsume = consume;
            if (shouldConsume) {
                if (consumedUpdater.getAndSet(this, 1) != 0) {
                    throw new IllegalStateException("ReceiveChannel.consumeAsFlow can be collected just once");
                }
            }
            Object obj = StateFlowFactory.emitAllImpl(collector, channel, shouldConsume, continuation);
            if (obj == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return obj;
            }
            return Unit.INSTANCE;
        }
        Object collect = super.collect(collector, continuation);
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }
}
