/*
 * Defers a lease-checked action: invoke hands the lease's operationId, an owner made from the
 * config snapshot, and a new task object to the static SyncForegroundService.leases.runIfMatches,
 * and returns its result.
 */
package app.clipboard2;

import android.content.Context;

import app.clipboard3.AuthSessionSnapshot;

import com.pritabex.app.service.SyncForegroundService;

import kotlin.jvm.functions.Function0;

public final class ApplyKeySetContinuation implements Function0 {
    public final ForegroundTransferLease lease;
    public final AuthSessionSnapshot config;
    public final Context context;
    /**
     * Never read here; it is only carried, with context and lease, into the task object built on
     * each invoke.
     */
    public final int flags;

    public ApplyKeySetContinuation(ForegroundTransferLease foregroundTransferLease, AuthSessionSnapshot authSessionSnapshot, Context context, int i) {
        this.lease = foregroundTransferLease;
        this.config = authSessionSnapshot;
        this.context = context;
        this.flags = i;
    }

    @Override
    public final Object invoke() {
        return SyncForegroundService.leases.runIfMatches(this.lease.operationId, ForegroundTransferOwner.of(this.config), new androidx.compose.foundation.d0(this.context, this.lease, this.flags, 5));
    }
}
