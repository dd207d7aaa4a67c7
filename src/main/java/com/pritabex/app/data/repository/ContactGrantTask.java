/*
 * Deferred action that applies a prepared contact device grant through its owning repository, with
 * the behavior chosen by kind. Kind 0 records the grant in the UI state. Kind 1 commits the grant
 * and then conditionally resets that state. Kind 2, which the three-argument constructor sets,
 * saves the grant to the scope's store and then clears the state.
 */
package com.pritabex.app.data.repository;

import app.clipboard.DispatchLambda;
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant;
import flow.AbstractStateStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContactGrantTask implements Function0 {
    public final int kind;
    public final ContactDeviceGrantRepository owner;
    public final PreparedContactDeviceGrant grant;
    public final TransferScope source;

    public ContactGrantTask(TransferScope transferScope, PreparedContactDeviceGrant preparedContactDeviceGrant, ContactDeviceGrantRepository contactDeviceGrantRepository) {
        super();
        // The shorter constructor always fixes kind to 2, so objects built through it only reach
        // the save-and-clear branch.
        this.kind = 2;
        this.source = transferScope;
        this.grant = preparedContactDeviceGrant;
        this.owner = contactDeviceGrantRepository;
    }

    public ContactGrantTask(ContactDeviceGrantRepository contactDeviceGrantRepository, TransferScope transferScope, PreparedContactDeviceGrant preparedContactDeviceGrant, int kind) {
        super();
        this.kind = kind;
        this.owner = contactDeviceGrantRepository;
        this.source = transferScope;
        this.grant = preparedContactDeviceGrant;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                AbstractStateStore uiStateFlow = this.owner.stateFlow;
                // The DeviceItem pairs the scope's identity with the grant, and its third argument
                // is left null.
                DeviceItem item = new DeviceItem(this.source.identity, this.grant, null);
                uiStateFlow.update(null, item);
                return Unit.INSTANCE;
            case 1:
                DispatchLambda repositoryState = new DispatchLambda(this.grant, 10);
                ContactDeviceGrantRepository owner = this.owner;
                TransferScope source = this.source;
                // The grant is wrapped in a DispatchLambda and handed to commitThen before the
                // reset is scheduled.
                owner.commitThen(source, repositoryState);
                // The reset is handed to runIfIdentity keyed by source.identity, so it depends on
                // that identity rather than running unconditionally.
                owner.tokenStore.runIfIdentity(source.identity, new ClipboardResetTask(owner, 0));
                return Unit.INSTANCE;
            default:
                // Unlike kind 0, this branch stores the grant through the scope's grantStore
                // rather than placing it in the repository's state.
                this.source.grantStore.save(this.grant);
                this.owner.stateFlow.setValue(null);
                return Unit.INSTANCE;
        }
    }
}
