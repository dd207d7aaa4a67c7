/*
 * Deferred call that updates a contact device's key set expiry and returns the store's result
 * unchanged. The store is fetched from custodyProvider at invoke time rather than at construction,
 * so each run uses whatever store the provider returns at that moment. Arguments are forwarded in
 * the order contactId, deviceId, offset, length, enabled.
 */
package com.pritabex.app.data.repository;

import app.clipboard.ClipboardKeySetStore;

import kotlin.jvm.functions.Function0;

public final class DeferredQuery implements Function0 {
    public final ContactDeviceGrantRepository owner;
    public final java.lang.String contactId;
    public final java.lang.String deviceId;
    public final boolean enabled;
    public final long length;
    public final long offset;

    public DeferredQuery(ContactDeviceGrantRepository contactDeviceGrantRepository, java.lang.String contactId, java.lang.String deviceId, long offset, long length, boolean enabled) {
        this.owner = contactDeviceGrantRepository;
        this.contactId = contactId;
        this.deviceId = deviceId;
        this.offset = offset;
        this.length = length;
        this.enabled = enabled;
    }

    public final java.lang.Object invoke() {
        return ((ClipboardKeySetStore) this.owner.custodyProvider.get()).updateKeySetExpiry(this.contactId, this.deviceId, this.offset, this.length, this.enabled);
    }
}
