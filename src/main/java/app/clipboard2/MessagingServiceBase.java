/*
 * Gives a Firebase messaging service its Hilt component and field injection. onCreate injects
 * before calling the superclass. inject casts this to the concrete messaging service type, so any
 * other subclass fails there.
 */
package app.clipboard2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.pritabex.app.service.PritaBexMessagingService;
import com.pritabex.app.service.PritaBexMessagingService_GeneratedInjector;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base for PritaBexMessagingService. Its component manager is created lazily, once per
 * instance.
 */
public abstract class MessagingServiceBase extends FirebaseMessagingService implements GeneratedComponentManagerHolder {
    private volatile ServiceComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;

    @Override
    public final ServiceComponentManager componentManager() {
        // Double-checked locking: the volatile field makes a manager set by one thread visible to
        // others, and the null check under the lock stops two threads from each creating one.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    /**
     * Overridable factory. componentManager calls it at most once per instance.
     */
    public ServiceComponentManager createComponentManager() {
        return new ServiceComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    public void inject() {
        // Repeat calls on this instance return early, so fields are injected only once even if
        // inject is called again.
        if (this.injected) {
            return;
        }
        this.injected = true;
        ((PritaBexMessagingService_GeneratedInjector) generatedComponent()).injectPritaBexMessagingService((PritaBexMessagingService) UnsafeCasts.unsafeCast(this));
    }

    @Override
    public void onCreate() {
        // Injection comes first so injected fields are set before the FirebaseMessagingService
        // onCreate runs.
        inject();
        super.onCreate();
    }
}
