package com.pritabex.app.data.repository;

import flow.AbstractStateStore;
import app.clipboard3.SessionStore;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 reads the identity, 1 reads the device name and stored folder key, 2 resets device state,
 * and other kinds clear loading.
 */
public final class ResetStateTask implements Function0 {
    public final int kind;
    public final DeviceRepository owner;

    public ResetStateTask(DeviceRepository deviceRepository, int kind) {
        this.kind = kind;
        this.owner = deviceRepository;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                return this.owner.tokenStore.getIdentity();
            case 1:
                SessionStore sessionStore = this.owner.tokenStore;
                // The second element is null when the folder key preference was never written.
                return TuplesKt.to(sessionStore.getDeviceName(), sessionStore.getPrefs().getString("folder_key_b64", null));
            case 2:
                DeviceRepository deviceRepository = this.owner;
                deviceRepository.pendingSession = null;
                deviceRepository.lastSyncedSession = null;
                deviceRepository.lastRefreshCheckMs = 0L;
                AbstractStateStore loadingStore = deviceRepository.loadingState;
                Boolean loading = Boolean.TRUE;
                // Loading is set true before the lists are emptied. Kinds other than 0 to 2 set it
                // back to false.
                loadingStore.update(null, loading);
                deviceRepository.foldersState.setValue(CollectionsKt.emptyList());
                deviceRepository.devicesState.setValue(CollectionsKt.emptyList());
                deviceRepository.selectedDeviceIdsState.setValue(SetsKt.emptySet());
                return Unit.INSTANCE;
            default:
                AbstractStateStore idleStore = this.owner.loadingState;
                Boolean idle = Boolean.FALSE;
                idleStore.update(null, idle);
                return Unit.INSTANCE;
        }
    }
}
