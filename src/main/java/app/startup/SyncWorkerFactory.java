/*
 * Builds SyncWorker instances for WorkManager's Hilt integration. It combines the context and
 * parameters WorkManager supplies with five dependencies from the shared component: the transfer
 * and device repositories, the session store, push token sync and the clipboard syncer.
 */
package app.startup;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.hilt.work.WorkerAssistedFactory;

import app.clipboard2.ClipboardSyncer;
import app.clipboard2.PushTokenSync;

import app.clipboard3.SessionStore;

import com.pritabex.app.data.repository.DeviceRepository;
import com.pritabex.app.data.repository.ManualTransferRepository;
import com.pritabex.app.service.SyncWorker;

public final class SyncWorkerFactory implements WorkerAssistedFactory<SyncWorker> {
  public final ComponentProvider singletonImpl;

  public SyncWorkerFactory(ComponentProvider singletonImpl) {
    this.singletonImpl = singletonImpl;
  }

  @Override
  public final SyncWorker create(Context appContext,
      WorkerParameters workerParams) {
    // Providers are read in constructor order on every create call, so each new worker triggers
    // five get() calls; the factory keeps none of the dependencies.
    return new SyncWorker(appContext, workerParams,
        (ManualTransferRepository) singletonImpl.component.manualTransferRepositoryProvider.get(),
        (DeviceRepository) singletonImpl.component.deviceRepositoryProvider.get(),
        (SessionStore) singletonImpl.component.tokenStore.get(),
        (PushTokenSync) singletonImpl.component.pushTokenSyncProvider.get(),
        (ClipboardSyncer) singletonImpl.component.clipboardSyncerProvider.get());
  }
}
