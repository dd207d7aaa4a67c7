/*
 * Broadcasts positive lease values to collectors of events. Zero and negative values are ignored,
 * nothing is replayed, and at most eight values are buffered. A value that tryEmit cannot place is
 * dropped silently.
 */
package app.clipboard2;

public abstract class LeaseHolder {
    public static final kotlinx.coroutines.flow.MutableSharedFlow<Long> leases = kotlinx.coroutines.flow.SharedFlowKt.MutableSharedFlow(0, 8, kotlinx.coroutines.channels.BufferOverflow.SUSPEND);
    public static final kotlinx.coroutines.flow.SharedFlow<Long> events = kotlinx.coroutines.flow.FlowKt.asSharedFlow(LeaseHolder.leases);

    public static void extendLease(long j) {
        if (j > 0) {
            leases.tryEmit(j);
        }
    }
}
