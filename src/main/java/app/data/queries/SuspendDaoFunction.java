package app.data.queries;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.transfer.TransferUtils;

/**
 * Adapts resetBundleIfNotAttempted to a one-argument function that takes the Continuation. The
 * continuation is passed last, after callback, unlike in SessionActionFunction.
 */
public final class SuspendDaoFunction implements Function1 {
    public final OutboxDaoImpl dao;
    public final String firstKey;
    public final String secondKey;
    public final int value;
    public final Function0 callback;

    public SuspendDaoFunction(OutboxDaoImpl outboxDaoImpl, String firstKey, String secondKey, int value, Function0 callback) {
        this.dao = outboxDaoImpl;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.value = value;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Continuation continuation = (Continuation) obj;
        return TransferUtils.resetBundleIfNotAttempted(this.dao, this.firstKey, this.secondKey, this.value, this.callback, continuation);
    }
}
