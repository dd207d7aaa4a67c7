/*
 * Application-level dependency graph: the constructor creates one provider per binding, and the
 * accessor and inject methods hand out objects by calling get() on those providers. Every provider
 * is a ComponentProvider of kind 0 given this component and a binding number, wrapped by
 * DoubleCheck.provider so each binding is built once. Inject methods fill fields on the
 * application and on the notification receiver, and injectPritaBexApp also builds a worker-name map
 * for the app's worker factory. Child component builders keep a reference to this component.
 */
package app.startup;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.work.ListenableWorker;

import app.auth.DeviceRehomer;
import app.clipboard.ClipboardKeySetStore;
import app.clipboard.ContactClipboardApplyJournalRepository;
import app.clipboard.ContactTrustStore;
import app.clipboard.EncryptedHistoryStore;
import app.clipboard2.ClipboardSyncController;
import app.clipboard2.ClipboardSyncer;
import app.clipboard2.NotificationHelper;
import app.clipboard2.PushTokenSync;
import app.clipboard3.DeviceKeyStore;
import app.clipboard3.ProtectedClipKeys;
import app.clipboard3.SessionStore;
import app.clipboard3.StoreSet;

import com.pritabex.app.PritaBexApp;
import com.pritabex.app.data.api.AuthInterceptor;
import com.pritabex.app.data.api.ContactsApi;
import com.pritabex.app.data.api.DynamicBaseUrlInterceptor;
import com.pritabex.app.data.api.IssuerBoundApiFactory;
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation;
import com.pritabex.app.data.api.PritaBexApi;
import com.pritabex.app.data.db.AppDatabase;
import com.pritabex.app.data.db.OutboxDao;
import com.pritabex.app.data.repository.AccountEmailVerifier;
import com.pritabex.app.data.repository.BatchRepository;
import com.pritabex.app.data.repository.ClipboardE2eRepository;
import com.pritabex.app.data.repository.ClipboardRepository;
import com.pritabex.app.data.repository.ContactClipboardRepository;
import com.pritabex.app.data.repository.AccountSessionRepository;
import com.pritabex.app.data.repository.ContactDeviceGrantRepository;
import com.pritabex.app.data.repository.ContactsRepository;
import com.pritabex.app.data.repository.DeviceRepository;
import com.pritabex.app.data.repository.FileApprovalRepository;
import com.pritabex.app.data.repository.FolderKeyRepository;
import com.pritabex.app.data.repository.ManualTransferE2eRepository;
import com.pritabex.app.data.repository.ManualTransferRecovery;
import com.pritabex.app.data.repository.ManualTransferRepository;
import com.pritabex.app.data.repository.ProtectedShareLinkStore;
import com.pritabex.app.data.repository.RemoteBrowseRepository;
import com.pritabex.app.data.repository.SavedClipRepository;
import com.pritabex.app.data.repository.SecureShareImportStore;
import com.pritabex.app.data.repository.ShareLinkRepository;
import com.pritabex.app.data.repository.ShareLinkRepository2;
import com.pritabex.app.data.repository.TransferSessionRegistry;
import com.pritabex.app.di.AppModule;
import com.pritabex.app.service.NotificationActionReceiver;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Every object this class hands out is looked up through one of the provider fields below, except
 * IssuerBoundApiFactory and OutboxDao, which are built on each call.
 */
public final class AppComponent extends AppSingletonComponent {
  /**
   * Self-reference that is passed to the child component builders so they can reach these
   * providers.
   */
  public final AppComponent appComponent = this;

  public final ApplicationContextModule applicationContextModule;

  /**
   * Single source of the SessionStore: tokenStore(), both inject methods and createIssuerBoundApiFactory
   * all call get() on this one provider.
   */
  public final Provider<SessionStore> tokenStore;

  public final Provider<DynamicBaseUrlInterceptor> dynamicBaseUrlInterceptorProvider;

  public final Provider<AuthInterceptor> authInterceptor;

  public final Provider<OkHttpClient> provideOkHttpClientProvider;

  public final Provider<Retrofit> retrofitProvider;

  public final Provider<PritaBexApi> pritaBexApiProvider;

  public final Provider<DeviceKeyStore> deviceKeyStoreProvider;

  public final Provider<ClipboardKeySetStore> clipboardKeySetStoreProvider;

  public final Provider<AppDatabase> provideDatabaseProvider;

  public final Provider<ContactTrustStore> contactTrustStoreProvider;

  public final Provider<FileApprovalRepository> fileApprovalRepositoryProvider;

  public final Provider<AccountSessionRepository> contactClipboardRepositoryProvider;

  public final Provider<ManualTransferE2eRepository> manualTransferE2eRepositoryProvider;

  public final Provider<ManualTransferRecovery> manualTransferRecoveryProvider;

  public final Provider<TransferSessionRegistry> transferSessionRegistryProvider;

  public final Provider<NotificationHelper> notificationHelperProvider;

  public final Provider<ManualTransferRepository> manualTransferRepositoryProvider;

  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> autoDownloadWorkerProvider;

  public final Provider<BatchRepository> batchRepositoryProvider;

  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> manualTransferWorkerProvider;

  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> notificationActionWorkerProvider;

  public final Provider<ContactDeviceGrantRepository> contactDeviceGrantRepositoryProvider;

  public final Provider<ClipboardE2eRepository> clipboardE2eRepositoryProvider;

  public final Provider<DeviceRepository> deviceRepositoryProvider;

  public final Provider<PushTokenSync> pushTokenSyncProvider;

  public final Provider<ClipboardRepository> clipboardRepositoryProvider;

  public final Provider<EncryptedHistoryStore> encryptedHistoryStoreProvider;

  public final Provider<ClipboardSyncer> clipboardSyncerProvider;

  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> syncWorkerProvider;

  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> verifiedPushWorkerProvider;

  public final Provider<ContactClipboardApplyJournalRepository> contactClipboardApplyJournalRepositoryProvider;

  public final Provider<StoreSet> secureStoreWarmerProvider;

  public final Provider<ClipboardSyncController> clipboardSyncControllerProvider;

  public final Provider<AccountEmailVerifier> accountEmailVerifierProvider;

  public final Provider<SecureShareImportStore> secureShareImportStoreProvider;

  public final Provider<ContactsApi> contactsApiProvider;

  public final Provider<ContactsRepository> contactsRepositoryProvider;

  public final Provider<ContactClipboardRepository> contactClipboardUiRepositoryProvider;

  public final Provider<ProtectedShareLinkStore> protectedShareLinkStoreProvider;

  public final Provider<ShareLinkRepository2> shareLinkRepository2Provider;

  public final Provider<ShareLinkRepository> shareLinkRepositoryProvider;

  public final Provider<OwnDeviceSignOutRevocation> signOutRevocationProvider;

  public final Provider<DeviceRehomer> deviceRehomerProvider;

  public final Provider<RemoteBrowseRepository> remoteBrowseRepositoryProvider;

  public final Provider<ProtectedClipKeys> protectedClipKeysProvider;

  public final Provider<SavedClipRepository> savedClipRepositoryProvider;

  public final Provider<FolderKeyRepository> folderKeyRepositoryProvider;

  /**
   * Stores the context module, then fills every provider field with this component and a binding
   * number, the id ComponentProvider switches on; the fields are not in id order:
   * tokenStore is 6, while dynamicBaseUrlInterceptorProvider is 5.
   */
  public AppComponent(ApplicationContextModule applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;
    tokenStore = DoubleCheck.provider(new ComponentProvider<SessionStore>(this, 6, 0));
    dynamicBaseUrlInterceptorProvider = DoubleCheck.provider(new ComponentProvider<DynamicBaseUrlInterceptor>(this, 5, 0));
    authInterceptor = DoubleCheck.provider(new ComponentProvider<AuthInterceptor>(this, 7, 0));
    provideOkHttpClientProvider = DoubleCheck.provider(new ComponentProvider<OkHttpClient>(this, 4, 0));
    retrofitProvider = DoubleCheck.provider(new ComponentProvider<Retrofit>(this, 3, 0));
    pritaBexApiProvider = DoubleCheck.provider(new ComponentProvider<PritaBexApi>(this, 2, 0));
    deviceKeyStoreProvider = DoubleCheck.provider(new ComponentProvider<DeviceKeyStore>(this, 9, 0));
    clipboardKeySetStoreProvider = DoubleCheck.provider(new ComponentProvider<ClipboardKeySetStore>(this, 11, 0));
    provideDatabaseProvider = DoubleCheck.provider(new ComponentProvider<AppDatabase>(this, 13, 0));
    contactTrustStoreProvider = DoubleCheck.provider(new ComponentProvider<ContactTrustStore>(this, 12, 0));
    fileApprovalRepositoryProvider = DoubleCheck.provider(new ComponentProvider<FileApprovalRepository>(this, 14, 0));
    contactClipboardRepositoryProvider = DoubleCheck.provider(new ComponentProvider<AccountSessionRepository>(this, 10, 0));
    manualTransferE2eRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ManualTransferE2eRepository>(this, 8, 0));
    manualTransferRecoveryProvider = DoubleCheck.provider(new ComponentProvider<ManualTransferRecovery>(this, 15, 0));
    transferSessionRegistryProvider = DoubleCheck.provider(new ComponentProvider<TransferSessionRegistry>(this, 16, 0));
    notificationHelperProvider = DoubleCheck.provider(new ComponentProvider<NotificationHelper>(this, 17, 0));
    manualTransferRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ManualTransferRepository>(this, 1, 0));
    // The five worker providers are ids 0, 18, 20, 21 and 29; each hands out the worker's
    // assisted factory.
    autoDownloadWorkerProvider = DoubleCheck.provider(new ComponentProvider<WorkerAssistedFactory<? extends ListenableWorker>>(this, 0, 0));
    batchRepositoryProvider = DoubleCheck.provider(new ComponentProvider<BatchRepository>(this, 19, 0));
    manualTransferWorkerProvider = DoubleCheck.provider(new ComponentProvider<WorkerAssistedFactory<? extends ListenableWorker>>(this, 18, 0));
    notificationActionWorkerProvider = DoubleCheck.provider(new ComponentProvider<WorkerAssistedFactory<? extends ListenableWorker>>(this, 20, 0));
    contactDeviceGrantRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ContactDeviceGrantRepository>(this, 23, 0));
    clipboardE2eRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ClipboardE2eRepository>(this, 24, 0));
    deviceRepositoryProvider = DoubleCheck.provider(new ComponentProvider<DeviceRepository>(this, 22, 0));
    pushTokenSyncProvider = DoubleCheck.provider(new ComponentProvider<PushTokenSync>(this, 25, 0));
    clipboardRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ClipboardRepository>(this, 27, 0));
    encryptedHistoryStoreProvider = DoubleCheck.provider(new ComponentProvider<EncryptedHistoryStore>(this, 28, 0));
    clipboardSyncerProvider = DoubleCheck.provider(new ComponentProvider<ClipboardSyncer>(this, 26, 0));
    syncWorkerProvider = DoubleCheck.provider(new ComponentProvider<WorkerAssistedFactory<? extends ListenableWorker>>(this, 21, 0));
    verifiedPushWorkerProvider = DoubleCheck.provider(new ComponentProvider<WorkerAssistedFactory<? extends ListenableWorker>>(this, 29, 0));
    contactClipboardApplyJournalRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ContactClipboardApplyJournalRepository>(this, 31, 0));
    secureStoreWarmerProvider = DoubleCheck.provider(new ComponentProvider<StoreSet>(this, 30, 0));
    clipboardSyncControllerProvider = DoubleCheck.provider(new ComponentProvider<ClipboardSyncController>(this, 32, 0));
    accountEmailVerifierProvider = DoubleCheck.provider(new ComponentProvider<AccountEmailVerifier>(this, 33, 0));
    secureShareImportStoreProvider = DoubleCheck.provider(new ComponentProvider<SecureShareImportStore>(this, 34, 0));
    contactsApiProvider = DoubleCheck.provider(new ComponentProvider<ContactsApi>(this, 36, 0));
    contactsRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ContactsRepository>(this, 35, 0));
    contactClipboardUiRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ContactClipboardRepository>(this, 37, 0));
    protectedShareLinkStoreProvider = DoubleCheck.provider(new ComponentProvider<ProtectedShareLinkStore>(this, 39, 0));
    shareLinkRepository2Provider = DoubleCheck.provider(new ComponentProvider<ShareLinkRepository2>(this, 40, 0));
    shareLinkRepositoryProvider = DoubleCheck.provider(new ComponentProvider<ShareLinkRepository>(this, 38, 0));
    signOutRevocationProvider = DoubleCheck.provider(new ComponentProvider<OwnDeviceSignOutRevocation>(this, 42, 0));
    deviceRehomerProvider = DoubleCheck.provider(new ComponentProvider<DeviceRehomer>(this, 41, 0));
    remoteBrowseRepositoryProvider = DoubleCheck.provider(new ComponentProvider<RemoteBrowseRepository>(this, 43, 0));
    protectedClipKeysProvider = DoubleCheck.provider(new ComponentProvider<ProtectedClipKeys>(this, 45, 0));
    savedClipRepositoryProvider = DoubleCheck.provider(new ComponentProvider<SavedClipRepository>(this, 44, 0));
    folderKeyRepositoryProvider = DoubleCheck.provider(new ComponentProvider<FolderKeyRepository>(this, 46, 0));
  }

  /**
   * Static helper that builds a new IssuerBoundApiFactory on every call, pairing the SessionStore
   * and the AuthInterceptor taken from this component's providers.
   */
  public static IssuerBoundApiFactory createIssuerBoundApiFactory(AppComponent component) {
    return new IssuerBoundApiFactory(component.tokenStore.get(), component.authInterceptor.get());
  }

  /**
   * Gets the database through its provider, asks AppModule for the DAO and passes the result
   * through Preconditions.checkNotNullFromProvides before returning it. The DAO is not held in a provider
   * field, so every call goes through AppModule again.
   */
  public final OutboxDao provideOutboxDao() {
    AppDatabase database = provideDatabaseProvider.get();
    OutboxDao dao = AppModule.INSTANCE.provideOutboxDao(database);
    Preconditions.checkNotNullFromProvides(dao);
    return dao;
  }

  @Override
  public final ClipboardRepository clipboardRepository() {
    return clipboardRepositoryProvider.get();
  }

  /**
   * Always returns an empty set, so no entries are supplied for this setting.
   */
  @Override
  public final Set<Boolean> getDisableFragmentGetContextFix() {
    return Collections.emptySet();
  }

  @Override
  public final void injectNotificationActionReceiver(NotificationActionReceiver receiver) {
    // The receiver gets the SessionStore from the same provider the application and tokenStore()
    // use.
    receiver.tokenStore = tokenStore.get();
  }

  @Override
  public final void injectPritaBexApp(PritaBexApp app) {
    // The map is sized for the five worker entries. Its keys are fully qualified worker class
    // names, and its values are the providers themselves rather than worker instances.
    MapBuilder<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> workers =
        MapBuilder.newMapBuilder(5);
    workers.put("com.pritabex.app.service.AutoDownloadWorker", autoDownloadWorkerProvider);
    workers.put("com.pritabex.app.service.ManualTransferWorker", manualTransferWorkerProvider);
    workers.put("com.pritabex.app.service.NotificationActionWorker", notificationActionWorkerProvider);
    workers.put("com.pritabex.app.service.SyncWorker", syncWorkerProvider);
    workers.put("com.pritabex.app.service.VerifiedPushWorker", verifiedPushWorkerProvider);
    // The read-only map goes to the hilt-work factory module, and the result becomes the app's
    // workerFactory.
    app.workerFactory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(workers.build());
    // The token store and the warmer are set after the worker factory.
    app.tokenStore = tokenStore.get();
    app.secureStoreWarmer = secureStoreWarmerProvider.get();
  }

  @Override
  public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return new ActivityRetainedComponentBuilderImpl(appComponent);
  }

  @Override
  public final ServiceComponentBuilder serviceComponentBuilder() {
    return new ServiceComponentBuilderImpl(appComponent);
  }

  @Override
  public final SessionStore tokenStore() {
    return tokenStore.get();
  }
}
