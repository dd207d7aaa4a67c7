package app.data.queries;

import com.pritabex.app.data.db.OutboxItem;
import app.transfer.TransferUtils;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Wraps a TransferUtils bundle swap as a one-argument function taking the Continuation. Mode 0
 * calls swapItemInBundle, and every other value calls swapItemInBundleResume.
 */
public final class OutboxItemFunction implements Function1 {
    public final int mode;
    public final OutboxDaoImpl dao;
    public final String firstKey;
    public final String secondKey;
    public final OutboxItem item;

    public OutboxItemFunction(OutboxDaoImpl outboxDaoImpl, String firstKey, String secondKey, OutboxItem outboxItem, int i) {
        this.mode = i;
        this.dao = outboxDaoImpl;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.item = outboxItem;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Continuation continuation = (Continuation) obj;
        switch (this.mode) {
            case 0:
                return TransferUtils.swapItemInBundle(this.dao, this.firstKey, this.secondKey, this.item, continuation);
            default:
                return TransferUtils.swapItemInBundleResume(this.dao, this.firstKey, this.secondKey, this.item, continuation);
        }
    }
}
