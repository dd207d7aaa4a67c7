/*
 * Deferred reset for a ContactDeviceGrantRepository. Every kind sets its state flow to null; kind
 * 1 also empties the pending approvals and the retry backoff entries, and every kind returns Unit.
 */
package com.pritabex.app.data.repository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClipboardResetTask implements Function0 {
    public final int kind;
    public final ContactDeviceGrantRepository owner;

    public ClipboardResetTask(ContactDeviceGrantRepository contactDeviceGrantRepository, int kind) {
        this.kind = kind;
        this.owner = contactDeviceGrantRepository;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.stateFlow.setValue(null);
                return Unit.INSTANCE;
            case 1:
                ContactDeviceGrantRepository owner = this.owner;
                owner.stateFlow.setValue(null);
                owner.pendingApprovals.clear();
                ShareImportLock shareImportLock = owner.retryBackoff;
                // Clearing happens inside the ShareImportLock monitor, so it cannot interleave
                // with other blocks synchronized on the same lock object.
                synchronized (shareImportLock) {
                    shareImportLock.entries.clear();
                }
                return Unit.INSTANCE;
            default:
                this.owner.stateFlow.setValue(null);
                return Unit.INSTANCE;
        }
    }
}
