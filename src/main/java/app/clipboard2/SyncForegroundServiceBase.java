/*
 * Hilt base for the sync foreground service, a plain Android Service. It builds one service
 * component manager per instance on first use. During onCreate it injects fields into the concrete
 * SyncForegroundService before the platform Service's own onCreate runs.
 */
package app.clipboard2;

import android.app.Service;

import com.pritabex.app.service.SyncForegroundService;
import com.pritabex.app.service.SyncForegroundService_GeneratedInjector;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class SyncForegroundServiceBase extends Service implements GeneratedComponentManagerHolder {
    private volatile ServiceComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;

    @Override
    public final ServiceComponentManager componentManager() {
        // A volatile read first, then a lock and a recheck, so concurrent callers agree on one
        // manager and no lock is taken once it exists.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    public ServiceComponentManager createComponentManager() {
        return new ServiceComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    public void inject() {
        // The flag makes repeat calls no-ops. The cast below requires the concrete
        // SyncForegroundService type.
        if (this.injected) {
            return;
        }
        this.injected = true;
        ((SyncForegroundService_GeneratedInjector) generatedComponent()).injectSyncForegroundService((SyncForegroundService) UnsafeCasts.unsafeCast(this));
    }

    @Override
    public void onCreate() {
        inject();
        super.onCreate();
    }
}
