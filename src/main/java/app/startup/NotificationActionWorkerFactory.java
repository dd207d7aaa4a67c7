/*
 * Builds NotificationActionWorker instances for WorkManager's Hilt integration. It passes through
 * WorkManager's context and parameters and adds the transfer repository, notification helper and
 * session store from the shared component.
 */
package app.startup;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.hilt.work.WorkerAssistedFactory;

import app.clipboard2.NotificationHelper;

import app.clipboard3.SessionStore;

import com.pritabex.app.data.repository.ManualTransferRepository;
import com.pritabex.app.service.NotificationActionWorker;

public final class NotificationActionWorkerFactory implements WorkerAssistedFactory<NotificationActionWorker> {
  public final ComponentProvider singletonImpl;

  public NotificationActionWorkerFactory(ComponentProvider singletonImpl) {
    this.singletonImpl = singletonImpl;
  }

  @Override
  public final NotificationActionWorker create(Context appContext,
      WorkerParameters workerParams) {
    // The notification helper comes before the session store here, unlike in
    // AutoDownloadWorkerFactory, because this worker's constructor takes them in that order.
    return new NotificationActionWorker(appContext, workerParams,
        (ManualTransferRepository) singletonImpl.component.manualTransferRepositoryProvider.get(),
        (NotificationHelper) singletonImpl.component.notificationHelperProvider.get(),
        (SessionStore) singletonImpl.component.tokenStore.get());
  }
}
