/*
 * Builds every object the application component hands out, choosing what to build from two
 * integers fixed at construction. get() first tests kind: 0 selects the repositories, stores,
 * network pieces and worker factories, and every other value selects the screen view models.
 * switchId then picks one binding within that group. Each branch pulls its dependencies from the
 * shared AppComponent's providers, fields and helpers, or from AppModule factory methods, and this
 * class caches nothing itself. Some dependencies are handed over as providers or lazies rather
 * than instances, which leaves their creation to the object that receives them.
 */
package app.startup;

import app.auth.DeviceRehomer;
import app.auth.JoinViewModel;
import app.auth.SignInViewModel;

import app.ui.sharedfolder.BrowseViewModel;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import app.clipboard.ClipboardKeySetStore;
import app.clipboard.ContactClipboardApplyJournalRepository;
import app.clipboard.ContactTrustStore;
import app.clipboard.EncryptedHistoryStore;

import app.ui.savedclips.SavedClipsViewModel;

import app.ui.clipboard.ClipboardViewModel;

import app.ui.contacts.ContactsViewModel;

import app.ui.devices.DevicesViewModel;

import app.ui.files.FilesViewModel;

import app.ui.remotefiles.RemoteBrowseViewModel;

import app.ui.settings.SettingsViewModel;

import app.clipboard3.DeviceKeyStore;
import app.clipboard3.ProtectedClipKeys;
import app.clipboard3.SessionStore;
import app.clipboard3.StoreSet;

import app.clipboard2.ClipboardSyncController;
import app.clipboard2.ClipboardSyncer;
import app.clipboard2.NotificationHelper;
import app.clipboard2.PushTokenSync;

import com.pritabex.app.data.api.AuthInterceptor;
import com.pritabex.app.data.api.ContactsApi;
import com.pritabex.app.data.api.DynamicBaseUrlInterceptor;
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation;
import com.pritabex.app.data.api.PritaBexApi;
import com.pritabex.app.data.db.AppDatabase;
import com.pritabex.app.data.db.CachedDeviceDao;
import com.pritabex.app.data.db.CachedFileDao;
import com.pritabex.app.data.db.ContactsDao;
import com.pritabex.app.data.db.SavedClipDao;
import com.pritabex.app.data.db.ShareLinkUploadIntentDao;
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
import com.pritabex.app.data.repository.BatchUploader;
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

import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;


// Switching provider of the application component: kind 0 builds the singletons,
// any other kind builds the view models; switchId selects the binding.
public final class ComponentProvider<T> implements Provider<T> {
    /**
     * Chooses the outer branch in get(). Only 0 selects the non-UI bindings; any other value,
     * negatives included, selects view models. It is final, so a given provider always resolves
     * within the same group.
     */
    public final int kind;
    /**
     * Shared component that supplies every dependency through its provider fields, the tokenStore
     * field, provideOutboxDao() and applicationContextModule. It is public, so an object given
     * this provider, like the worker factories, can read it.
     */
    public final AppComponent component;
    /**
     * Index of the binding inside the group chosen by kind. Valid values are 0 to 46 when kind is
     * 0 and 0 to 9 otherwise; any other value makes get() throw AssertionError.
     */
    public final int switchId;

    /**
     * Parameters arrive as component, switchId, kind, which is not the field order. Swapping the
     * two ints still compiles: new ComponentProvider(c, 3, 0) builds the Retrofit binding, while
     * new ComponentProvider(c, 0, 3) builds ClipboardViewModel.
     */
    public ComponentProvider(AppComponent component, int switchId, int kind) {
        this.kind = kind;
        this.component = component;
        this.switchId = switchId;
    }

    /**
     * The result is cast to T without any check. A provider declared with the wrong T fails only
     * where the caller uses the value, with a ClassCastException, not here.
     */
    @Override
    public T get() {
        // Only 0 is matched explicitly, so kind 1 and kind 5 behave the same and both fall to the
        // view-model switch.
        switch (this.kind) {
            case 0:
                switch (this.switchId) {
                    case 0:
                        // The worker factory receives this provider itself instead of built
                        // dependencies. switchIds 18, 20, 21 and 29 follow the same pattern, so
                        // those factories can reach the component through the public field.
                        return (T) new AutoDownloadWorkerFactory(this);
                    case 1: {
                        PritaBexApi api = this.component.pritaBexApiProvider.get();
                        ManualTransferE2eRepository e2eRepository = this.component.manualTransferE2eRepositoryProvider.get();
                        // The DAO is taken from the database on each call. It is checked with
                        // Preconditions.checkNotNullFromProvides before use, as every AppModule result in
                        // this switch is.
                        CachedFileDao cachedFileDao = AppModule.INSTANCE.provideCachedFileDao(this.component.provideDatabaseProvider.get());
                        Preconditions.checkNotNullFromProvides(cachedFileDao);
                        CachedDeviceDao cachedDeviceDao = AppModule.INSTANCE.provideCachedDeviceDao(this.component.provideDatabaseProvider.get());
                        Preconditions.checkNotNullFromProvides(cachedDeviceDao);
                        // The outbox DAO comes from a component method, not a provider. Recovery,
                        // session registry and notification helper come from their providers, so
                        // whether this repository shares them with other bindings depends on how
                        // the component wires those providers.
                        return (T) new ManualTransferRepository(api, e2eRepository, cachedFileDao, cachedDeviceDao, this.component.provideOutboxDao(), this.component.tokenStore.get(), this.component.manualTransferRecoveryProvider.get(), this.component.transferSessionRegistryProvider.get(), this.component.notificationHelperProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    }
                    case 2: {
                        // AppModule derives the API interface from whatever retrofitProvider
                        // returns. The null check throws NullPointerException at this point if the
                        // factory method yields null, instead of failing later at the first
                        // request.
                        PritaBexApi api = AppModule.INSTANCE.provideApi(this.component.retrofitProvider.get());
                        Preconditions.checkNotNullFromProvides(api);
                        return (T) api;
                    }
                    case 3: {
                        // Retrofit is built around the client from provideOkHttpClientProvider, so
                        // a change to the client's configuration reaches every API interface
                        // created from this Retrofit.
                        Retrofit retrofit = AppModule.INSTANCE.provideRetrofit(this.component.provideOkHttpClientProvider.get());
                        Preconditions.checkNotNullFromProvides(retrofit);
                        return (T) retrofit;
                    }
                    case 4: {
                        // The base-URL interceptor is passed before the auth interceptor.
                        // AppModule's provideOkHttpClient decides how they are added to the client
                        // and so the order in which they run.
                        OkHttpClient client = AppModule.INSTANCE.provideOkHttpClient(this.component.dynamicBaseUrlInterceptorProvider.get(), this.component.authInterceptor.get());
                        Preconditions.checkNotNullFromProvides(client);
                        return (T) client;
                    }
                    case 5:
                        // This interceptor and AuthInterceptor in switchId 7 both receive the
                        // SessionStore held by the component's tokenStore field.
                        return (T) new DynamicBaseUrlInterceptor(this.component.tokenStore.get());
                    case 6:
                        // Needs only the application context. Most other bindings take their
                        // SessionStore from the tokenStore field rather than from this branch
                        // directly.
                        return (T) new SessionStore(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 7:
                        return (T) new AuthInterceptor(this.component.tokenStore.get());
                    case 8:
                        // All seven dependencies are resolved with get() before the constructor
                        // runs, so whatever those providers build is built first. That includes
                        // the device key store, the contact clipboard repository and both key and
                        // trust stores.
                        return (T) new ManualTransferE2eRepository(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.deviceKeyStoreProvider.get(), this.component.contactClipboardRepositoryProvider.get(), this.component.clipboardKeySetStoreProvider.get(), this.component.contactTrustStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 9:
                        return (T) new DeviceKeyStore(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 10:
                        // The device key store and file approval repository go in as unresolved
                        // providers. Building this repository therefore builds neither; only a
                        // later get() on them by the repository does.
                        return (T) new AccountSessionRepository(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.clipboardKeySetStoreProvider.get(), this.component.contactTrustStoreProvider.get(), this.component.deviceKeyStoreProvider, this.component.fileApprovalRepositoryProvider);
                    case 11:
                        return (T) new ClipboardKeySetStore(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.tokenStore.get());
                    case 12:
                        return (T) new ContactTrustStore(this.component.provideDatabaseProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 13: {
                        // The database is produced by AppModule from the application context and
                        // the session store. DAO bindings elsewhere in this switch derive their
                        // DAOs from provideDatabaseProvider, not from this call.
                        AppDatabase database = AppModule.INSTANCE.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.tokenStore.get());
                        Preconditions.checkNotNullFromProvides(database);
                        return (T) database;
                    }
                    case 14:
                        // The API, key stores and session are resolved eagerly here, while
                        // AccountSessionRepository, switchId 10, receives this same binding only
                        // as a provider.
                        return (T) new FileApprovalRepository(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.deviceKeyStoreProvider.get(), this.component.clipboardKeySetStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 15:
                        // Recovery is built from the outbox DAO and session store. The transfer
                        // repository, batch repository, session registry and rehomer branches each
                        // take it from manualTransferRecoveryProvider.
                        return (T) new ManualTransferRecovery(this.component.provideOutboxDao(), this.component.tokenStore.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 16:
                        // The registry depends on the recovery object, so resolving it also
                        // resolves manualTransferRecoveryProvider.
                        return (T) new TransferSessionRegistry(this.component.tokenStore.get(), this.component.manualTransferRecoveryProvider.get());
                    case 17:
                        // The helper receives the application context and the session store. The
                        // transfer and clipboard branches take it from notificationHelperProvider.
                        return (T) new NotificationHelper(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.tokenStore.get());
                    case 18:
                        return (T) new ManualTransferWorkerFactory(this);
                    case 19:
                        // The BatchUploader is created inline with new, so each
                        // BatchRepository gets its own recovery object. ManualTransferRecovery, by
                        // contrast, comes from its provider.
                        return (T) new BatchRepository(this.component.pritaBexApiProvider.get(), this.component.manualTransferE2eRepositoryProvider.get(), this.component.provideOutboxDao(), this.component.tokenStore.get(), new BatchUploader(this.component.pritaBexApiProvider.get(), this.component.manualTransferE2eRepositoryProvider.get(), this.component.provideOutboxDao(), this.component.manualTransferRecoveryProvider.get(), this.component.tokenStore.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule)), this.component.manualTransferRecoveryProvider.get(), this.component.transferSessionRegistryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 20:
                        return (T) new NotificationActionWorkerFactory(this);
                    case 21:
                        return (T) new SyncWorkerFactory(this);
                    case 22: {
                        PritaBexApi api = this.component.pritaBexApiProvider.get();
                        CachedDeviceDao cachedDeviceDao = AppModule.INSTANCE.provideCachedDeviceDao(this.component.provideDatabaseProvider.get());
                        Preconditions.checkNotNullFromProvides(cachedDeviceDao);
                        // Four collaborators, including the grant, clipboard E2E and
                        // manual-transfer E2E repositories, are passed as unresolved providers. A
                        // fresh issuer-bound API factory is created by
                        // AppComponent.createIssuerBoundApiFactory on each call, not shared
                        // through a provider.
                        return (T) new DeviceRepository(api, cachedDeviceDao, this.component.provideOutboxDao(), this.component.notificationHelperProvider.get(), this.component.tokenStore.get(), AppComponent.createIssuerBoundApiFactory(this.component), this.component.contactDeviceGrantRepositoryProvider, this.component.clipboardE2eRepositoryProvider, this.component.contactClipboardRepositoryProvider, this.component.manualTransferE2eRepositoryProvider);
                    }
                    case 23:
                        // Apart from the session store and context, every dependency is deferred.
                        // The key stores are passed as providers, and the issuer-bound factory is
                        // created anew for this instance, as in switchId 22.
                        return (T) new ContactDeviceGrantRepository(this.component.tokenStore.get(), this.component.deviceKeyStoreProvider, this.component.clipboardKeySetStoreProvider, AppComponent.createIssuerBoundApiFactory(this.component), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 24:
                        // Takes the device key store resolved now, unlike the grant repository
                        // just above, which defers it.
                        return (T) new ClipboardE2eRepository(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.deviceKeyStoreProvider.get());
                    case 25:
                        return (T) new PushTokenSync(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get());
                    case 26:
                        // Five dependencies are resolved now, while deviceRepositoryProvider is
                        // passed unresolved. A ClipboardSyncer can therefore be built without
                        // building DeviceRepository and its own chain of providers.
                        return (T) new ClipboardSyncer(this.component.clipboardRepositoryProvider.get(), this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.notificationHelperProvider.get(), this.component.deviceRepositoryProvider, this.component.encryptedHistoryStoreProvider.get());
                    case 27:
                        // The clipboard repository is layered on the clipboard E2E repository
                        // taken from clipboardE2eRepositoryProvider.
                        return (T) new ClipboardRepository(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.clipboardE2eRepositoryProvider.get());
                    case 28:
                        return (T) new EncryptedHistoryStore(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 29:
                        return (T) new VerifiedPushWorkerFactory(this);
                    case 30:
                        // Five stores go in through DoubleCheck.lazy around their providers,
                        // not around built instances. None of them is created when the StoreSet
                        // is.
                        return (T) new StoreSet(DoubleCheck.lazy(this.component.deviceKeyStoreProvider), DoubleCheck.lazy(this.component.clipboardKeySetStoreProvider), DoubleCheck.lazy(this.component.contactTrustStoreProvider), DoubleCheck.lazy(this.component.contactClipboardApplyJournalRepositoryProvider), DoubleCheck.lazy(this.component.fileApprovalRepositoryProvider));
                    case 31:
                        // The journal is built from the database and context. StoreSet, switchId
                        // 30, reaches it only through a lazy.
                        return (T) new ContactClipboardApplyJournalRepository(this.component.provideDatabaseProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 32:
                        // The device repository is resolved eagerly here, unlike in
                        // ClipboardSyncer, so building this controller also builds
                        // DeviceRepository.
                        return (T) new ClipboardSyncController(this.component.clipboardRepositoryProvider.get(), this.component.deviceRepositoryProvider.get(), this.component.tokenStore.get());
                    case 33:
                        return (T) new AccountEmailVerifier(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get());
                    case 34:
                        // The import store takes the context and session store. The clipboard,
                        // files, settings and rehomer branches take it from
                        // secureShareImportStoreProvider.
                        return (T) new SecureShareImportStore(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.tokenStore.get());
                    case 35: {
                        ContactsApi contactsApi = this.component.contactsApiProvider.get();
                        ContactsDao contactsDao = AppModule.INSTANCE.provideContactsDao(this.component.provideDatabaseProvider.get());
                        Preconditions.checkNotNullFromProvides(contactsDao);
                        // This repository talks to the separate ContactsApi from
                        // contactsApiProvider rather than PritaBexApi, and keeps its local state
                        // in the ContactsDao taken from the database.
                        return (T) new ContactsRepository(contactsApi, contactsDao, this.component.tokenStore.get(), this.component.deviceKeyStoreProvider.get());
                    }
                    case 36: {
                        // The contacts service interface is built from retrofitProvider, the same
                        // source PritaBexApi uses in switchId 2, so both follow that Retrofit's
                        // configuration.
                        ContactsApi contactsApi = AppModule.INSTANCE.provideContactsApi(this.component.retrofitProvider.get());
                        Preconditions.checkNotNullFromProvides(contactsApi);
                        return (T) contactsApi;
                    }
                    case 37:
                        return (T) new ContactClipboardRepository(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.contactClipboardRepositoryProvider.get(), this.component.contactClipboardApplyJournalRepositoryProvider.get(), this.component.encryptedHistoryStoreProvider.get());
                    case 38: {
                        PritaBexApi api = this.component.pritaBexApiProvider.get();
                        SessionStore sessionStore = this.component.tokenStore.get();
                        ShareLinkUploadIntentDao uploadIntentDao = AppModule.INSTANCE.provideShareLinkUploadIntentDao(this.component.provideDatabaseProvider.get());
                        Preconditions.checkNotNullFromProvides(uploadIntentDao);
                        // The share-link repository combines the upload-intent DAO with the
                        // protected link store and ShareLinkRepository2, both resolved before
                        // construction.
                        return (T) new ShareLinkRepository(api, sessionStore, uploadIntentDao, this.component.protectedShareLinkStoreProvider.get(), this.component.shareLinkRepository2Provider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    }
                    case 39:
                        return (T) new ProtectedShareLinkStore(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 40:
                        // Built on clipboardE2eRepositoryProvider, like ClipboardRepository in
                        // switchId 27.
                        return (T) new ShareLinkRepository2(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.clipboardE2eRepositoryProvider.get());
                    case 41:
                        // Every one of the seven dependencies is resolved before the rehomer
                        // exists. That includes the database, recovery, import store, sign-out
                        // revocation and push-token sync, so building it builds them all.
                        return (T) new DeviceRehomer(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.tokenStore.get(), this.component.provideDatabaseProvider.get(), this.component.manualTransferRecoveryProvider.get(), this.component.secureShareImportStoreProvider.get(), this.component.signOutRevocationProvider.get(), this.component.pushTokenSyncProvider.get());
                    case 42:
                        // Needs only the session store. The rehomer and settings branches obtain
                        // it through signOutRevocationProvider.
                        return (T) new OwnDeviceSignOutRevocation(this.component.tokenStore.get());
                    case 43:
                        return (T) new RemoteBrowseRepository(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 44: {
                        SavedClipDao savedClipDao = AppModule.INSTANCE.provideSavedClipDao(this.component.provideDatabaseProvider.get());
                        Preconditions.checkNotNullFromProvides(savedClipDao);
                        // The saved-clip repository pairs its DAO with the protected clip keys
                        // from protectedClipKeysProvider, which switchId 45 serves as a single
                        // shared object.
                        return (T) new SavedClipRepository(savedClipDao, this.component.protectedClipKeysProvider.get(), this.component.tokenStore.get());
                    }
                    case 45:
                        // Nothing is constructed. The same ProtectedClipKeys.INSTANCE is returned
                        // on every call, so every holder of this binding sees one object.
                        return (T) ProtectedClipKeys.INSTANCE;
                    case 46:
                        // Folder keys depend on the API, session store and device key store, all
                        // resolved now.
                        return (T) new FolderKeyRepository(this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.deviceKeyStoreProvider.get());
                    default:
                        // An id outside 0 to 46 throws an AssertionError carrying the id. For
                        // example, kind 0 with switchId 47 fails on the first get(), not at
                        // construction.
                        throw new AssertionError(this.switchId);
                }
            default:
                // Reached for any non-zero kind. Each case builds a new view model on every call,
                // so any sharing comes only from the dependencies' providers.
                switch (this.switchId) {
                    case 0:
                        // The clipboard screen draws on eight sources, among them the contact
                        // clipboard UI repository, which no non-UI branch here builds.
                        return (T) new ClipboardViewModel(this.component.clipboardRepositoryProvider.get(), this.component.deviceRepositoryProvider.get(), this.component.tokenStore.get(), this.component.secureShareImportStoreProvider.get(), this.component.contactsRepositoryProvider.get(), this.component.contactClipboardRepositoryProvider.get(), this.component.contactClipboardUiRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 1:
                        return (T) new ContactsViewModel(this.component.contactsRepositoryProvider.get(), this.component.manualTransferRepositoryProvider.get(), this.component.tokenStore.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.pritaBexApiProvider.get());
                    case 2:
                        return (T) new DevicesViewModel(this.component.deviceRepositoryProvider.get());
                    case 3:
                        // The files screen resolves the most repositories of any view model here:
                        // transfers, batches, devices, contacts, approvals, imports and share
                        // links. Each is built, or fetched from its provider, before construction.
                        return (T) new FilesViewModel(this.component.manualTransferRepositoryProvider.get(), this.component.batchRepositoryProvider.get(), this.component.deviceRepositoryProvider.get(), this.component.contactsRepositoryProvider.get(), this.component.tokenStore.get(), this.component.fileApprovalRepositoryProvider.get(), this.component.secureShareImportStoreProvider.get(), this.component.shareLinkRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 4:
                        // The join flow gets its own issuer-bound API factory from
                        // AppComponent.createIssuerBoundApiFactory plus the device rehomer.
                        // Resolving the rehomer pulls in its seven dependencies.
                        return (T) new JoinViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.tokenStore.get(), this.component.deviceKeyStoreProvider.get(), AppComponent.createIssuerBoundApiFactory(this.component), this.component.deviceRehomerProvider.get());
                    case 5:
                        return (T) new RemoteBrowseViewModel(this.component.remoteBrowseRepositoryProvider.get(), this.component.tokenStore.get());
                    case 6:
                        return (T) new SavedClipsViewModel(this.component.savedClipRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 7:
                        // Settings takes the database itself alongside the recovery, sign-out
                        // revocation and push-token sync objects that the rehomer also uses.
                        return (T) new SettingsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.tokenStore.get(), this.component.provideDatabaseProvider.get(), this.component.manualTransferRepositoryProvider.get(), this.component.pritaBexApiProvider.get(), this.component.pushTokenSyncProvider.get(), this.component.manualTransferRecoveryProvider.get(), this.component.secureShareImportStoreProvider.get(), this.component.signOutRevocationProvider.get(), this.component.contactsRepositoryProvider.get());
                    case 8:
                        // The browse screen combines remote browsing with folder keys from
                        // folderKeyRepositoryProvider and the raw PritaBexApi.
                        return (T) new BrowseViewModel(this.component.remoteBrowseRepositoryProvider.get(), this.component.pritaBexApiProvider.get(), this.component.tokenStore.get(), this.component.folderKeyRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule));
                    case 9:
                        // Sign-in needs only the context, session store and device key store,
                        // unlike JoinViewModel, which also takes the API factory and rehomer.
                        return (T) new SignInViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(this.component.applicationContextModule), this.component.tokenStore.get(), this.component.deviceKeyStoreProvider.get());
                    default:
                        // View-model ids below 0 or above 9 throw, with the id as the assertion
                        // message.
                        throw new AssertionError(this.switchId);
                }
        }
    }
}
