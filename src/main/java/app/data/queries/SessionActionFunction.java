package app.data.queries;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.transfer.TransferUtils;

/**
 * Wraps one of two TransferUtils calls as a one-argument function whose argument must be the
 * Continuation.
 */
public final class SessionActionFunction implements Function1 {
    public final int mode;
    public final OutboxDaoImpl dao;
    public final String key;
    public final List items;
    public final Function0 callback;

    public SessionActionFunction(OutboxDaoImpl outboxDaoImpl, String key, List items, Function0 callback) {
        this.mode = 0;
        this.dao = outboxDaoImpl;
        this.key = key;
        this.items = items;
        this.callback = callback;
    }

    /**
     * This constructor differs from the other only in the order of items and key. Swapping those
     * arguments at a call site silently selects the other mode.
     */
    public SessionActionFunction(OutboxDaoImpl outboxDaoImpl, List items, String key, Function0 callback) {
        this.mode = 1;
        this.dao = outboxDaoImpl;
        this.items = items;
        this.key = key;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Continuation continuation = (Continuation) obj;
        switch (this.mode) {
            case 0:
                return TransferUtils.deleteBundleIfMatches(this.dao, this.key, this.items, continuation, this.callback);
            default:
                return TransferUtils.applyRelayOutcomeMerge(this.dao, this.key, this.items, continuation, this.callback);
        }
    }
}
