/*
 * Sets up the per-activity dependency scope. It keeps the app-wide and retained components it was
 * built from and passes them on to fragment and view model builders. It also lists which view
 * model classes can be injected and fills the fields of five activity types. Every injected field
 * is read from an app-wide provider at the moment an inject method runs. Nothing here holds on to
 * an activity after its inject method returns.
 */
package app.startup;

import app.clipboard2.ClipboardSyncController;
import app.clipboard2.ClipboardSyncer;

import com.pritabex.app.MainActivity;
import com.pritabex.app.data.repository.AccountEmailVerifier;
import com.pritabex.app.data.repository.BatchRepository;
import com.pritabex.app.data.repository.ClipboardRepository;
import com.pritabex.app.data.repository.DeviceRepository;
import com.pritabex.app.data.repository.ManualTransferRepository;
import com.pritabex.app.data.repository.SecureShareImportStore;
import com.pritabex.app.service.NotificationCopyActivity;
import com.pritabex.app.service.PasteToPritaBexActivity;
import com.pritabex.app.service.ShareReceiverActivity;
import com.pritabex.app.widget.CopyClipActivity;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;

import java.util.Map;

import app.clipboard3.SessionStore;

public final class ActivityComponentImpl extends HiltActivityComponent {

	/**
	 * The two parent scopes this activity scope was built from; fragment and view model builders
	 * are given these same references.
	 */
	public final AppComponent singletonComponent;
	public final ActivityRetainedComponentImpl activityRetainedComponent;
	/**
	 * Refers to this instance, so a builder can be given the activity scope in the same way as its
	 * two parents.
	 */
	public final ActivityComponentImpl selfComponent;

	public ActivityComponentImpl(AppComponent singletonComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
		selfComponent = this;
		this.singletonComponent = singletonComponent;
		this.activityRetainedComponent = activityRetainedComponent;
	}

	@Override
	public final FragmentComponentBuilder fragmentComponentBuilder() {
		// Each call makes a fresh builder and hands it all three scopes, so a fragment component
		// can reach app-wide, retained and activity-level bindings.
		FragmentComponentBuilderImpl fragmentCBuilder = new FragmentComponentBuilderImpl();
		fragmentCBuilder.singletonComponent = singletonComponent;
		fragmentCBuilder.retainedComponent = activityRetainedComponent;
		fragmentCBuilder.activityComponent = selfComponent;
		return fragmentCBuilder;
	}

	@Override
	public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
		// Pairs the set of injectable view model classes with a new builder over the app-wide and
		// retained scopes. The activity scope is not passed, so view model components can reach
		// only those two. Each call creates a new factory and a new builder.
		return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelComponentBuilderImpl(singletonComponent, activityRetainedComponent));
	}

	@Override
	public final ViewModelComponentBuilder getViewModelComponentBuilder() {
		// Returns a new builder on every call, over the same two scopes the factory above uses.
		return new ViewModelComponentBuilderImpl(singletonComponent, activityRetainedComponent);
	}

	@Override
	public final Map<Class<?>, Boolean> getViewModelKeys() {
		// The initial capacity matches the ten names put below.
		MapBuilder<String, Boolean> mapBuilder = MapBuilder.newMapBuilder(10);
		// Keys are the view models' class names, each marked as a Hilt view model. put replaces
		// on a duplicate, so every key must stay distinct.
		mapBuilder.put("app.ui.clipboard.ClipboardViewModel", true);
		mapBuilder.put("app.ui.contacts.ContactsViewModel", true);
		mapBuilder.put("app.ui.devices.DevicesViewModel", true);
		mapBuilder.put("app.ui.files.FilesViewModel", true);
		mapBuilder.put("app.auth.JoinViewModel", true);
		mapBuilder.put("app.ui.remotefiles.RemoteBrowseViewModel", true);
		mapBuilder.put("app.ui.savedclips.SavedClipsViewModel", true);
		mapBuilder.put("app.ui.settings.SettingsViewModel", true);
		mapBuilder.put("app.ui.sharedfolder.BrowseViewModel", true);
		mapBuilder.put("app.auth.SignInViewModel", true);
		// The read-only map is looked up by class, each name resolved when it is first asked for.
		return LazyClassKeyMap.of(mapBuilder.build());
	}

	@Override
	public final void injectCopyClipActivity(CopyClipActivity copyClipActivity) {
		// In every inject method here, each field is filled from an app-wide provider at call
		// time. The cast turns the provider's untyped result into the field's type, so a provider
		// bound to another type fails here with a ClassCastException.
		copyClipActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
		copyClipActivity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepositoryProvider.get();
	}

	@Override
	public final void injectMainActivity(MainActivity mainActivity) {
		// Fields are matched by type, not by name. For example, incomingClipboardNotifier takes a
		// ClipboardSyncer and clipboardAutoPublisher takes a ClipboardSyncController. The six
		// fields come from six different providers.
		mainActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
		mainActivity.deviceRepository = (DeviceRepository) singletonComponent.deviceRepositoryProvider.get();
		mainActivity.fileRepository = (ManualTransferRepository) singletonComponent.manualTransferRepositoryProvider.get();
		mainActivity.incomingClipboardNotifier = (ClipboardSyncer) singletonComponent.clipboardSyncerProvider.get();
		mainActivity.clipboardAutoPublisher = (ClipboardSyncController) singletonComponent.clipboardSyncControllerProvider.get();
		mainActivity.accountProfileRefresher = (AccountEmailVerifier) singletonComponent.accountEmailVerifierProvider.get();
	}

	@Override
	public final void injectNotificationCopyActivity(NotificationCopyActivity notificationCopyActivity) {
		notificationCopyActivity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepositoryProvider.get();
		notificationCopyActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
	}

	@Override
	public final void injectPasteToPritaBexActivity(PasteToPritaBexActivity pasteToPritaBexActivity) {
		pasteToPritaBexActivity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepositoryProvider.get();
		pasteToPritaBexActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
	}

	@Override
	public final void injectShareReceiverActivity(ShareReceiverActivity shareReceiverActivity) {
		// The share receiver gets file-transfer, batch, clipboard, device, import-store and
		// session dependencies, all from app-wide providers.
		shareReceiverActivity.fileRepository = (ManualTransferRepository) singletonComponent.manualTransferRepositoryProvider.get();
		shareReceiverActivity.batchRepository = (BatchRepository) singletonComponent.batchRepositoryProvider.get();
		shareReceiverActivity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepositoryProvider.get();
		shareReceiverActivity.deviceRepository = (DeviceRepository) singletonComponent.deviceRepositoryProvider.get();
		shareReceiverActivity.secureShareImportStore = (SecureShareImportStore) singletonComponent.secureShareImportStoreProvider.get();
		shareReceiverActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
	}

	@Override
	public final ViewComponentBuilder viewComponentBuilder() {
		return new ViewComponentBuilderImpl();
	}
}
