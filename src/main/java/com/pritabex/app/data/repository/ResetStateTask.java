/*
 * Deferred reads and resets on a DeviceRepository, chosen by kind. Kind 0 returns the token
 * store's identity. Kind 1 returns a pair of the device name and the stored folder key. Kind 2
 * clears session tracking and the device lists while turning loading on. Any other kind turns
 * loading off.
 */
package com.pritabex.app.data.repository;

import kotlinx.coroutines.flow.MutableStateFlow;
import app.clipboard3.SessionStore;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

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
                return this.owner.getTokenStore().getIdentity();
            case 1:
                SessionStore sessionStore = this.owner.getTokenStore();
                // The folder key is read from preferences under "folder_key_b64" with a null
                // default, so the pair's second value is null when no key is stored.
                return TuplesKt.to(sessionStore.getDeviceName(), sessionStore.getPrefs().getString("folder_key_b64", null));
            case 2:
                DeviceRepository deviceRepository = this.owner;
                deviceRepository.setPendingSession(null);
                deviceRepository.setLastSyncedSession(null);
                // The last refresh check time is reset to 0 together with the pending, last synced
                // and last sessions, so no earlier session or check time survives the reset.
                deviceRepository.setLastRefreshCheckMs(0L);
                deviceRepository.setLastSession(null);
                MutableStateFlow<Boolean> loadingStore = deviceRepository.getLoadingState();
                Boolean loading = Boolean.TRUE;
                // Loading goes true in the same reset that empties the lists; a later run of the
                // default kind sets it back to false.
                loadingStore.setValue(loading);
                deviceRepository.getFoldersState().setValue(CollectionsKt.emptyList());
                deviceRepository.getDevicesState().setValue(CollectionsKt.emptyList());
                deviceRepository.getSelectedDeviceIdsState().setValue(SetsKt.emptySet());
                return Unit.INSTANCE;
            default:
                MutableStateFlow<Boolean> idleStore = this.owner.getLoadingState();
                Boolean idle = Boolean.FALSE;
                idleStore.setValue(idle);
                return Unit.INSTANCE;
        }
    }
}
