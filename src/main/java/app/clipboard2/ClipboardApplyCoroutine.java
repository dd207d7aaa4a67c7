/*
 * One Function0 that stands for three service callbacks, picked by variant. Each invoke passes the
 * held service to a static SyncForegroundService method and returns that method's result.
 */
package app.clipboard2;

import com.pritabex.app.service.SyncForegroundService;

import kotlin.jvm.functions.Function0;

public final class ClipboardApplyCoroutine implements Function0 {
    public final SyncForegroundService service;
    public final int variant;

    public ClipboardApplyCoroutine(SyncForegroundService syncForegroundService, int i) {
        this.variant = i;
        this.service = syncForegroundService;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return SyncForegroundService.stopForegroundOnCreate(this.service);
            case 1:
                return SyncForegroundService.releaseLeaseOnDestroy(this.service);
            // Any variant other than 0 or 1, negatives included, ends up here.
            default:
                return SyncForegroundService.releaseLeaseAndStop(this.service);
        }
    }
}
