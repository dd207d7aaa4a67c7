/*
 * Builds AutoDownloadWorker instances for WorkManager's Hilt integration. It passes through the
 * context and parameters WorkManager supplies and pulls the transfer repository, session store and
 * notification helper from the shared component's providers.
 */
package app.startup;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.hilt.work.WorkerAssistedFactory;

import app.clipboard2.NotificationHelper;

import app.clipboard3.SessionStore;

import com.pritabex.app.data.repository.ManualTransferRepository;
import com.pritabex.app.service.AutoDownloadWorker;

public final class AutoDownloadWorkerFactory implements WorkerAssistedFactory<AutoDownloadWorker> {
  public final ComponentProvider singletonImpl;

  public AutoDownloadWorkerFactory(ComponentProvider singletonImpl) {
    this.singletonImpl = singletonImpl;
  }

  @Override
  public final AutoDownloadWorker create(Context appContext,
      WorkerParameters workerParams) {
    // The three dependencies are fetched anew on every create call, in the order the
    // AutoDownloadWorker constructor expects them.
    return new AutoDownloadWorker(appContext, workerParams,
        (ManualTransferRepository) singletonImpl.component.manualTransferRepositoryProvider.get(),
        (SessionStore) singletonImpl.component.tokenStore.get(),
        (NotificationHelper) singletonImpl.component.notificationHelperProvider.get());
  }
}
