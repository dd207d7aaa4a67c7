/*
 * Builds ManualTransferWorker instances for WorkManager's Hilt integration. It combines the
 * context and parameters WorkManager supplies with the transfer repository, batch repository and
 * session store taken from the shared component.
 */
package app.startup;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.hilt.work.WorkerAssistedFactory;


import app.clipboard3.SessionStore;

import com.pritabex.app.data.repository.BatchRepository;
import com.pritabex.app.data.repository.ManualTransferRepository;
import com.pritabex.app.service.ManualTransferWorker;

public final class ManualTransferWorkerFactory implements WorkerAssistedFactory<ManualTransferWorker> {
  public final ComponentProvider singletonImpl;

  public ManualTransferWorkerFactory(ComponentProvider singletonImpl) {
    this.singletonImpl = singletonImpl;
  }

  @Override
  public final ManualTransferWorker create(Context appContext,
      WorkerParameters workerParams) {
    // Each create call does a fresh get() on all three providers; the argument order must match
    // the ManualTransferWorker constructor.
    return new ManualTransferWorker(appContext, workerParams, (ManualTransferRepository) singletonImpl.component.manualTransferRepositoryProvider.get(), (BatchRepository) singletonImpl.component.batchRepositoryProvider.get(), (SessionStore) singletonImpl.component.tokenStore.get());
  }
}
