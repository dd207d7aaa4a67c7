/*
 * Deferred lookup against a clipboard repository's token store for one session identity. Kind 0
 * returns the client event id of the pending publish for that identity, or null when none is
 * pending. Any other kind returns whether the identity is the current one.
 */
package com.pritabex.app.data.repository;

import app.clipboard3.ClipboardSessionIdentity;
import app.clipboard3.PendingClipboardPublish;

import kotlin.jvm.functions.Function0;

public final class ItemLookupTask implements Function0 {
    public final int kind;
    public final ClipboardRepository owner;
    public final ClipboardSessionIdentity key;

    public ItemLookupTask(ClipboardRepository clipboardRepository, ClipboardSessionIdentity clipboardSessionIdentity, int kind) {
        this.kind = kind;
        this.owner = clipboardRepository;
        this.key = clipboardSessionIdentity;
    }

    public final java.lang.Object invoke() {
        switch (this.kind) {
            case 0:
                ClipboardSessionIdentity clipboardSessionIdentity = this.key;
                PendingClipboardPublish pendingPublishFor = this.owner.tokenStore.getPendingPublishFor(clipboardSessionIdentity);
                // The null check stops a missing pending publish from raising an exception; the
                // caller gets null instead.
                return pendingPublishFor != null ? pendingPublishFor.clientEventId : null;
            default:
                ClipboardSessionIdentity currentIdentity = this.key;
                // The boolean result is boxed to fit the Object return type of invoke.
                return this.owner.tokenStore.isCurrentIdentity(currentIdentity);
        }
    }
}
