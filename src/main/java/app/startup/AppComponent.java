/*
 * Application-level dependency graph: the constructor creates one provider per binding, and the
 * accessor and inject methods hand out objects by calling get() on those providers. Most providers
 * come from ToStringBuilders.scopedProvider, which is given this component and a binding number.
 * The five worker providers are ComponentProvider instances of kind 0, each wrapped by
 * DoubleCheck.provider. Inject methods fill fields on the application and on the notification
 * receiver, and injectPritaBexApp also builds a worker-name map for the app's worker factory.
 * Child component builders are ProviderHolder objects that keep a reference to this component.
 */
package app.startup;

import com.pritabex.app.PritaBexApp;
import com.pritabex.app.data.api.AuthInterceptor;
import com.pritabex.app.data.api.IssuerBoundApiFactory;
import com.pritabex.app.data.db.AppDatabase;
import com.pritabex.app.data.db.OutboxDao;
import com.pritabex.app.data.repository.ClipboardRepository;
import com.pritabex.app.di.AppModule;
import com.pritabex.app.service.NotificationActionReceiver;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import app.builders.ProviderHolder;
import app.checks.ClipTextExtractor;
import app.clipboard3.SessionStore;
import app.clipboard3.StoreSet;
import app.inject.DoubleCheck;
import app.inject.Provider2;
import app.util.ToStringBuilders;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Every object this class hands out is looked up through one of the provider fields below, except
 * IssuerBoundApiFactory and OutboxDao, which are built on each call.
 */
public final class AppComponent extends DeviceStateLambda {
  /**
   * Self-reference that is passed to the child ProviderHolder builders so they can reach these
   * providers.
   */
  public final AppComponent appComponent = this;

  public final ApplicationContextModule applicationContextModule;

  /**
   * Single source of the SessionStore: tokenStore(), both inject methods and issuerBoundApiFactory
   * all call get() on this one provider.
   */
  public final Provider2 tokenStoreProvider;

  public final Provider2 binding5Provider;

  public final Provider2 authInterceptorProvider;

  public final Provider2 okHttpClientProvider;

  public final Provider2 retrofitProvider;

  public final Provider2 issuerBoundApiFactoryProvider;

  public final Provider2 binding9Provider;

  public final Provider2 bindOutboxDaoProvider;

  public final Provider2 appDatabaseProvider;

  public final Provider2 binding12Provider;

  public final Provider2 binding14Provider;

  public final Provider2 binding10Provider;

  public final Provider2 binding8Provider;

  public final Provider2 binding15Provider;

  public final Provider2 binding16Provider;

  public final Provider2 binding17Provider;

  public final Provider2 binding1Provider;

  public final Provider2 autoDownloadWorkerProvider;

  public final Provider2 cryptoSdkBootstrapperProvider;

  public final Provider2 manualTransferWorkerProvider;

  public final Provider2 notificationActionWorkerProvider;

  public final Provider2 keyDirectoryCacheProvider;

  public final Provider2 keyTransparencyClientProvider;

  public final Provider2 keyDirectoryManagerProvider;

  public final Provider2 binding25Provider;

  public final Provider2 clipboardRepositoryProvider;

  public final Provider2 binding28Provider;

  public final Provider2 binding26Provider;

  public final Provider2 syncWorkerProvider;

  public final Provider2 verifiedPushWorkerProvider;

  public final Provider2 warmedSecureStoreStateProvider;

  public final Provider2 secureStoreWarmerProvider;

  public final Provider2 pqxdhKeygenProvider;

  public final Provider2 pqxdhResponderProvider;

  public final Provider2 pqxdhInitiatorProvider;

  public final Provider2 keyTransparencyVerifierProvider;

  public final Provider2 torControllerProvider;

  public final Provider2 watchtowerWitnessProvider;

  public final Provider2 mixnetSubmitSenderProvider;

  public final Provider2 serviceWorkflowStateProvider;

  public final Provider2 backGestureRouterProvider;

  public final Provider2 noComposeRegressionStateProvider;

  public final Provider2 hostingBrowseStateProvider;

  public final Provider2 binding43Provider;

  public final Provider2 binding45Provider;

  public final Provider2 binding44Provider;

  public final Provider2 binding46Provider;

  /**
   * Stores the context module, then fills every provider field with this component and a binding
   * number. A field's name does not always match its number: tokenStoreProvider is 6, while
   * binding5Provider is 5.
   */
  public AppComponent(ApplicationContextModule applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;
    tokenStoreProvider = ToStringBuilders.scopedProvider(this, 6);
    binding5Provider = ToStringBuilders.scopedProvider(this, 5);
    authInterceptorProvider = ToStringBuilders.scopedProvider(this, 7);
    okHttpClientProvider = ToStringBuilders.scopedProvider(this, 4);
    retrofitProvider = ToStringBuilders.scopedProvider(this, 3);
    issuerBoundApiFactoryProvider = ToStringBuilders.scopedProvider(this, 2);
    binding9Provider = ToStringBuilders.scopedProvider(this, 9);
    bindOutboxDaoProvider = ToStringBuilders.scopedProvider(this, 11);
    appDatabaseProvider = ToStringBuilders.scopedProvider(this, 13);
    binding12Provider = ToStringBuilders.scopedProvider(this, 12);
    binding14Provider = ToStringBuilders.scopedProvider(this, 14);
    binding10Provider = ToStringBuilders.scopedProvider(this, 10);
    binding8Provider = ToStringBuilders.scopedProvider(this, 8);
    binding15Provider = ToStringBuilders.scopedProvider(this, 15);
    binding16Provider = ToStringBuilders.scopedProvider(this, 16);
    binding17Provider = ToStringBuilders.scopedProvider(this, 17);
    binding1Provider = ToStringBuilders.scopedProvider(this, 1);
    // The five worker providers use ComponentProvider with kind 0 and ids 0, 18, 20, 21 and 29,
    // which are the numbers the scopedProvider calls skip. Each one is wrapped by
    // DoubleCheck.provider.
    autoDownloadWorkerProvider = DoubleCheck.provider(new ComponentProvider(this, 0, 0));
    cryptoSdkBootstrapperProvider = ToStringBuilders.scopedProvider(this, 19);
    manualTransferWorkerProvider = DoubleCheck.provider(new ComponentProvider(this, 18, 0));
    notificationActionWorkerProvider = DoubleCheck.provider(new ComponentProvider(this, 20, 0));
    keyDirectoryCacheProvider = ToStringBuilders.scopedProvider(this, 23);
    keyTransparencyClientProvider = ToStringBuilders.scopedProvider(this, 24);
    keyDirectoryManagerProvider = ToStringBuilders.scopedProvider(this, 22);
    binding25Provider = ToStringBuilders.scopedProvider(this, 25);
    clipboardRepositoryProvider = ToStringBuilders.scopedProvider(this, 27);
    binding28Provider = ToStringBuilders.scopedProvider(this, 28);
    binding26Provider = ToStringBuilders.scopedProvider(this, 26);
    syncWorkerProvider = DoubleCheck.provider(new ComponentProvider(this, 21, 0));
    verifiedPushWorkerProvider = DoubleCheck.provider(new ComponentProvider(this, 29, 0));
    warmedSecureStoreStateProvider = ToStringBuilders.scopedProvider(this, 31);
    secureStoreWarmerProvider = ToStringBuilders.scopedProvider(this, 30);
    pqxdhKeygenProvider = ToStringBuilders.scopedProvider(this, 32);
    pqxdhResponderProvider = ToStringBuilders.scopedProvider(this, 33);
    pqxdhInitiatorProvider = ToStringBuilders.scopedProvider(this, 34);
    keyTransparencyVerifierProvider = ToStringBuilders.scopedProvider(this, 36);
    torControllerProvider = ToStringBuilders.scopedProvider(this, 35);
    watchtowerWitnessProvider = ToStringBuilders.scopedProvider(this, 37);
    mixnetSubmitSenderProvider = ToStringBuilders.scopedProvider(this, 39);
    serviceWorkflowStateProvider = ToStringBuilders.scopedProvider(this, 40);
    backGestureRouterProvider = ToStringBuilders.scopedProvider(this, 38);
    noComposeRegressionStateProvider = ToStringBuilders.scopedProvider(this, 42);
    hostingBrowseStateProvider = ToStringBuilders.scopedProvider(this, 41);
    binding43Provider = ToStringBuilders.scopedProvider(this, 43);
    binding45Provider = ToStringBuilders.scopedProvider(this, 45);
    binding44Provider = ToStringBuilders.scopedProvider(this, 44);
    binding46Provider = ToStringBuilders.scopedProvider(this, 46);
  }

  /**
   * Static helper that builds a new IssuerBoundApiFactory on every call, pairing the SessionStore
   * and the AuthInterceptor taken from this component's providers.
   */
  public static IssuerBoundApiFactory issuerBoundApiFactory(AppComponent component) {
    return new IssuerBoundApiFactory((SessionStore) component.tokenStoreProvider.get(),
        (AuthInterceptor) component.authInterceptorProvider.get());
  }

  /**
   * Gets the database through its provider, asks AppModule for the DAO and passes the result
   * through ClipTextExtractor.checkNotNull before returning it. The DAO is not held in a provider
   * field, so every call goes through AppModule again.
   */
  public final OutboxDao provideOutboxDao() {
    AppDatabase database = (AppDatabase) appDatabaseProvider.get();
    OutboxDao dao = AppModule.INSTANCE.provideOutboxDao(database);
    ClipTextExtractor.checkNotNull(dao);
    return dao;
  }

  @Override
  public final ClipboardRepository clipboardRepository() {
    return (ClipboardRepository) clipboardRepositoryProvider.get();
  }

  /**
   * Always returns an empty set, so no entries are supplied for this setting.
   */
  @Override
  public final Set getDisableFragmentGetContextFix() {
    return Collections.EMPTY_SET;
  }

  @Override
  public final void injectNotificationActionReceiver(NotificationActionReceiver receiver) {
    // The receiver gets the SessionStore from the same provider the application and tokenStore()
    // use.
    receiver.tokenStore = (SessionStore) tokenStoreProvider.get();
  }

  @Override
  public final void injectPritaBexApp(PritaBexApp app) {
    // The map is sized for the five worker entries. Its keys are fully qualified worker class
    // names, and its values are the providers themselves rather than worker instances.
    Map workers = new androidx.room.w_2(5).a;
    workers.put("com.pritabex.app.service.AutoDownloadWorker", autoDownloadWorkerProvider);
    workers.put("com.pritabex.app.service.ManualTransferWorker", manualTransferWorkerProvider);
    workers.put("com.pritabex.app.service.NotificationActionWorker", notificationActionWorkerProvider);
    workers.put("com.pritabex.app.service.SyncWorker", syncWorkerProvider);
    workers.put("com.pritabex.app.service.VerifiedPushWorker", verifiedPushWorkerProvider);
    // The empty branch is never taken here, because five entries were just added. The read-only
    // map goes to androidx.hilt.work.d_2.a, and the result becomes the app's workerFactory.
    app.workerFactory = androidx.hilt.work.d_2.a(workers.isEmpty() ? Collections.EMPTY_MAP
        : Collections.unmodifiableMap(workers));
    // The token store and the warmer are set after the worker factory, and the warmer value is
    // cast to StoreSet.
    app.tokenStore = (SessionStore) tokenStoreProvider.get();
    app.secureStoreWarmer = (StoreSet) secureStoreWarmerProvider.get();
  }

  @Override
  public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // The retained and service builders differ only in the number passed to ProviderHolder: 18
    // here and 19 below.
    return new ProviderHolder(appComponent, 18);
  }

  @Override
  public final ServiceComponentBuilder serviceComponentBuilder() {
    return new ProviderHolder(appComponent, 19);
  }

  @Override
  public final SessionStore tokenStore() {
    return (SessionStore) tokenStoreProvider.get();
  }
}
