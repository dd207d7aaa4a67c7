/*
 * A SharingStarter whose command runs a WhileSubscribedCollector over the sharing scope inside a
 * ChannelFlowTransform, filters that through SubscriptionFlow, and hands the result to
 * StateFlowFactory.buildSharedFlow. The class has no fields, so equals treats every instance as
 * equal and hashCode returns one constant, which keeps the two consistent.
 */
package app.flow;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;

import app.flow.internal.ChannelFlowTransform;
import app.flow.internal.SharingScope;

import channels.BufferOverflow;

public final class WhileSubscribed implements SharingStarter {

    @Override
    public Flow command(SharingScope sharingScope) {
        WhileSubscribedCollector transform = new WhileSubscribedCollector(this, null);
        // Reading the field runs the static setup of FlowDefaults.
        int concurrency = FlowDefaults.DEFAULT_CONCURRENCY;
        // The transform uses an empty context, capacity -2 and SUSPEND overflow, and the resulting
        // flow is wrapped with CommandPredicate(2, null) and 1 before sharing.
        return StateFlowFactory.buildSharedFlow(new SubscriptionFlow(new ChannelFlowTransform(transform, sharingScope, EmptyCoroutineContext.INSTANCE, -2, BufferOverflow.SUSPEND), new CommandPredicate(2, null), 1));
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof WhileSubscribed;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode(0) is 0 and Long.hashCode(Long.MAX_VALUE) is Integer.MIN_VALUE, so every
        // instance hashes to -2147483648, which fits equals.
        return (Long.hashCode(0) * 31) + Long.hashCode(Long.MAX_VALUE);
    }

    @Override
    public final String toString() {
        List result = CollectionsKt.build(CollectionsKt.createListBuilder(2));

        // Nothing is added between createListBuilder and build, so the text in parentheses is
        // formed from an empty list.
        return "SharingStarted.WhileSubscribed(" + CollectionsKt.n(result, null, null, null, null, 63) + ')';
    }
}
