/*
 * Deferred accessor on a DeviceKeyStore. Kind 0 returns the device public key. Any other kind
 * calls the store's prefsOpener and returns the result as SharedPreferences, calling the opener
 * again on each invoke.
 */
package com.pritabex.app.data.repository;

import android.content.SharedPreferences;

import app.clipboard3.DeviceKeyStore;

import kotlin.jvm.functions.Function0;

public final class PreferencesProvider implements Function0 {
    public final int kind;
    public final DeviceKeyStore source;

    public PreferencesProvider(DeviceKeyStore deviceKeyStore, int kind) {
        this.kind = kind;
        this.source = deviceKeyStore;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                return this.source.getDevicePublicKey();
            default:
                return (SharedPreferences) this.source.prefsOpener.invoke();
        }
    }
}
