/*
 * Builds VerifiedPushWorker instances for WorkManager's Hilt integration. Besides reading the
 * session store and notification helper from the shared component, it assembles an
 * IncomingShareResolver on the spot. The resolver gets a session store, the clipboard and transfer
 * repositories, and a cached-file DAO obtained from the database through AppModule.
 */
package app.startup;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.hilt.work.WorkerAssistedFactory;

import app.clipboard2.IncomingShareResolver;
import app.clipboard2.NotificationHelper;

import app.clipboard3.SessionStore;

import com.pritabex.app.data.db.AppDatabase;
import com.pritabex.app.data.db.CachedFileDao;
import com.pritabex.app.data.repository.ClipboardRepository;
import com.pritabex.app.data.repository.ManualTransferRepository;
import com.pritabex.app.di.AppModule;
import com.pritabex.app.service.VerifiedPushWorker;

import dagger.internal.Preconditions;

public final class VerifiedPushWorkerFactory implements WorkerAssistedFactory<VerifiedPushWorker> {
  public final ComponentProvider singletonImpl;

  public VerifiedPushWorkerFactory(ComponentProvider singletonImpl) {
    this.singletonImpl = singletonImpl;
  }

  @Override
  public final VerifiedPushWorker create(Context appContext,
      WorkerParameters workerParams) {
    SessionStore workerTokenStore = (SessionStore) singletonImpl.component.tokenStore.get();
    // The session store provider is read twice, once for the worker and once for the resolver;
    // whether both reads yield one object depends on that provider.
    SessionStore resolverTokenStore = (SessionStore) singletonImpl.component.tokenStore.get();
    ClipboardRepository clipboardRepository = (ClipboardRepository) singletonImpl.component.clipboardRepositoryProvider.get();
    ManualTransferRepository manualTransferRepository = (ManualTransferRepository) singletonImpl.component.manualTransferRepositoryProvider.get();
    // The DAO is requested from AppModule with the provided database on every create call.
    CachedFileDao cachedFileDao = AppModule.INSTANCE.provideCachedFileDao((AppDatabase) singletonImpl.component.provideDatabaseProvider.get());
    // The provided DAO must not be null
    Preconditions.checkNotNullFromProvides(cachedFileDao);
    // Each worker gets its own resolver; this factory does not cache it.
    IncomingShareResolver resolver = new IncomingShareResolver(resolverTokenStore, clipboardRepository, manualTransferRepository, cachedFileDao);
    return new VerifiedPushWorker(appContext, workerParams, workerTokenStore, resolver, (NotificationHelper) singletonImpl.component.notificationHelperProvider.get());
  }
}
