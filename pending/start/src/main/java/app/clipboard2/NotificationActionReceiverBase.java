package app.clipboard2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritabex.app.service.NotificationActionReceiver;
import com.pritabex.app.service.NotificationActionReceiver_GeneratedInjector;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base for NotificationActionReceiver. The receiver's fields are injected from the
 * application component on the first onReceive, before the receiver's own handling runs.
 */
public abstract class NotificationActionReceiverBase extends BroadcastReceiver {
    private volatile boolean injected = false;
    private final Object injectedLock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        inject(context);
    }

    public void inject(Context context) {
        if (!this.injected) {
            synchronized (this.injectedLock) {
                if (!this.injected) {
                    ((NotificationActionReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context))
                        .injectNotificationActionReceiver((NotificationActionReceiver) UnsafeCasts.unsafeCast(this));
                    this.injected = true;
                }
            }
        }
    }
}
