/*
 * Injects fields into the sync foreground service and the messaging service, reading each value
 * from the application component's providers at the moment injection runs. It holds no state of
 * its own beyond that component reference.
 */
package app.startup;

import com.pritabex.app.service.SyncForegroundService;
import com.pritabex.app.service.SyncForegroundService_GeneratedInjector;
import com.pritabex.app.service.PritaBexMessagingService;
import com.pritabex.app.service.PritaBexMessagingService_GeneratedInjector;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

import app.clipboard2.NotificationHelper;
import app.clipboard2.PushTokenSync;

import app.clipboard3.SessionStore;

public final class ServiceComponentImpl implements SyncForegroundService_GeneratedInjector, PritaBexMessagingService_GeneratedInjector, ServiceComponent, GeneratedComponent {
  public final AppComponent singletonImpl;

  public ServiceComponentImpl(AppComponent singletonImpl) {
    this.singletonImpl = singletonImpl;
  }

  @Override
  public final void injectSyncForegroundService(SyncForegroundService syncForegroundService) {
    // Only the session store is assigned on the sync service.
    syncForegroundService.tokenStore = (SessionStore) singletonImpl.tokenStore.get();
  }

  @Override
  public final void injectPritaBexMessagingService(
      PritaBexMessagingService pritaBexMessagingService) {
    // Each call fetches anew from the providers, so injecting a second service instance runs three
    // more get() calls.
    pritaBexMessagingService.pushTokenRegistrar = (PushTokenSync) singletonImpl.pushTokenSyncProvider.get();
    pritaBexMessagingService.notificationCenter = (NotificationHelper) singletonImpl.notificationHelperProvider.get();
    pritaBexMessagingService.tokenStore = (SessionStore) singletonImpl.tokenStore.get();
  }
}
