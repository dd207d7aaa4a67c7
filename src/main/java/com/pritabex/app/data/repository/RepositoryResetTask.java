/*
 * Deferred actions on a ManualTransferRepository, chosen by kind. They report named file events,
 * reset the notified flag, mark the state flow active, or wipe the repository back to an empty
 * initial state. Kinds 1, 2 and 4 report the same integrity mismatch event, and kind 5 reports an
 * outbox projection failure. Any kind outside 0 to 6 reports a local validation failure.
 */
package com.pritabex.app.data.repository;

import flow.AbstractStateStore;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class RepositoryResetTask implements Function0 {
    public final int kind;
    public final ManualTransferRepository owner;

    public RepositoryResetTask(ManualTransferRepository manualTransferRepository, int kind) {
        this.kind = kind;
        this.owner = manualTransferRepository;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                // Kind 0 returns whatever resetNotifiedFlag returns, rather than Unit.
                return ManualTransferRepository.resetNotifiedFlag(this.owner);
            case 1:
                this.owner.reportFileEvent("incoming_transfer_integrity_mismatch");
                return Unit.INSTANCE;
            case 2:
                this.owner.reportFileEvent("incoming_transfer_integrity_mismatch");
                return Unit.INSTANCE;
            case 3:
                ManualTransferRepository repository = this.owner;
                // The full reset restores every field it touches. Lists become empty. The error,
                // state, inbox, download and busy flags become false. The sync states, error
                // message, both error references, current job, account id and active session
                // become null. The active id set is cleared.
                repository.busyFlow.setValue(CollectionsKt.emptyList());
                AbstractStateStore errorStore = repository.errorState;
                Boolean cleared = Boolean.FALSE;
                errorStore.update(null, cleared);
                AbstractStateStore stateStore = repository.stateFlow;
                stateStore.update(null, cleared);
                AbstractStateStore inboxStore = repository.inboxFlow;
                inboxStore.update(null, cleared);
                AbstractStateStore downloadStore = repository.downloadFlow;
                downloadStore.update(null, cleared);
                repository.inboxSyncState.setValue(null);
                repository.syncState.setValue(null);
                repository.errorMessageState.setValue(null);
                repository.lastErrorRef.set(null);
                repository.errorRef.set(null);
                repository.currentJob.set(null);
                repository.activeIds2.clear();
                repository.currentAccountId = null;
                repository.filesFlow.setValue(CollectionsKt.emptyList());
                repository.activeSession = null;
                repository.entriesState.setValue(CollectionsKt.emptyList());
                AbstractStateStore busyStore = repository.busyState;
                busyStore.update(null, cleared);
                return Unit.INSTANCE;
            case 4:
                this.owner.reportFileEvent("incoming_transfer_integrity_mismatch");
                return Unit.INSTANCE;
            case 5:
                this.owner.reportFileEvent("outbox_projection_load_failed");
                return Unit.INSTANCE;
            case 6:
                AbstractStateStore refreshStore = this.owner.stateFlow;
                Boolean active = Boolean.TRUE;
                // Kind 6 sets the state flow to true, and the full reset in kind 3 sets the same
                // flow back to false.
                refreshStore.update(null, active);
                return Unit.INSTANCE;
            default:
                ManualTransferRepository validationRepository = this.owner;
                validationRepository.reportFileEvent("incoming_download_local_validation_failed");
                return Unit.INSTANCE;
        }
    }
}
