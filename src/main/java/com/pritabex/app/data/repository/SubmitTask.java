/*
 * Deferred check that the repository's session matches the captured scope. Every kind makes the
 * same ensureSessionMatches call and returns Unit, so the kind value does not change behavior. Any
 * exception from the check propagates to whoever invokes the task.
 */
package com.pritabex.app.data.repository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SubmitTask implements Function0 {
    public final int kind;
    public final ManualTransferE2eRepository owner;
    public final Scope request;

    public SubmitTask(ManualTransferE2eRepository manualTransferE2eRepository, Scope scope, int kind) {
        this.kind = kind;
        this.owner = manualTransferE2eRepository;
        this.request = scope;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.ensureSessionMatches(this.request);
                return Unit.INSTANCE;
            case 1:
                this.owner.ensureSessionMatches(this.request);
                return Unit.INSTANCE;
            default:
                this.owner.ensureSessionMatches(this.request);
                return Unit.INSTANCE;
        }
    }
}
