/*
 * Applies a refresh hold or release to one side of a ManualTransferRepository. The inbox flag
 * selects the inbox stores and last error reference; otherwise the download flow, sync state and
 * error reference are used. When held, the flag becomes true, the sync state stores the normalized
 * value, and a held event is reported. When released, the flag becomes false, the sync state
 * becomes null, and the chosen reference is emptied.
 */
package com.pritabex.app.data.repository;

import flow.AbstractStateStore;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RefreshStateTask implements Function0 {
    public final boolean inbox;
    public final ManualTransferRepository owner;
    public final boolean held;
    public final java.lang.String value;

    public RefreshStateTask(boolean inbox, ManualTransferRepository manualTransferRepository, boolean held, java.lang.String value) {
        this.inbox = inbox;
        this.owner = manualTransferRepository;
        this.held = held;
        this.value = value;
    }

    public final java.lang.Object invoke() {
        boolean inbox = this.inbox;
        ManualTransferRepository manualTransferRepository = this.owner;
        AbstractStateStore flagStore = inbox ? manualTransferRepository.inboxFlow : manualTransferRepository.downloadFlow;
        AbstractStateStore syncStore = inbox ? manualTransferRepository.inboxSyncState : manualTransferRepository.syncState;
        AtomicReference heldRef = inbox ? manualTransferRepository.lastErrorRef : manualTransferRepository.errorRef;
        boolean held = this.held;
        java.lang.Boolean heldValue = java.lang.Boolean.valueOf(held);
        flagStore.update(null, heldValue);
        // The sync state is written before it is read back for the report, so the report receives
        // the normalized key rather than the raw value.
        syncStore.setValue(held ? FileNameUtils.normalizeKey(this.value) : null);
        if (!held) {
            heldRef.set(null);
        } else {
            ManualTransferRepository.reportStateChange(heldRef, inbox ? "manual_transfer_inbox_refresh_held" : "manual_transfer_outbox_refresh_held", (java.lang.String) syncStore.getValue());
        }
        return Unit.INSTANCE;
    }
}
