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
import com.pritabex.app.ui.clipboard.ClipboardViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.contacts.ContactsViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.devices.DevicesViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.files.FilesViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.onboarding.JoinViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.onboarding.SignInViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.remotefiles.RemoteFilesViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.savedclips.SavedClipsViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.settings.SettingsViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.sharedfolder.SharedFolderBrowseViewModel_HiltModules$KeyModule;
import com.pritabex.app.widget.CopyClipActivity;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import di.ClassNameKeyMap;

import java.util.Collections;
import java.util.Map;

import app.clipboard3.SessionStore;

/**
 * Activity-scoped component. Every dependency injected here comes from the application-level
 * component, and none is drawn from the retained or activity scope.
 */
public final class ActivityComponentImpl extends HiltActivityComponent {

	public final AppComponent singletonComponent;
	public final ActivityRetainedComponentImpl activityRetainedComponent;
	public final ActivityComponentImpl selfComponent;

	public ActivityComponentImpl(AppComponent singletonComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
		// Kept as a field so builders can be handed this component as their activity parent.
		selfComponent = this;
		this.singletonComponent = singletonComponent;
		this.activityRetainedComponent = activityRetainedComponent;
	}

	@Override
	public final FragmentComponentBuilder fragmentComponentBuilder() {
		// A new builder on each call, seeded with all three enclosing components.
		com.google.firebase.messaging.z fragmentCBuilder = new com.google.firebase.messaging.z();
		fragmentCBuilder.a_3 = singletonComponent;
		fragmentCBuilder.b = activityRetainedComponent;
		fragmentCBuilder.c = selfComponent;
		return fragmentCBuilder;
	}

	@Override
	public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
		// Each call builds a fresh key map and a fresh view-model component builder over the same
		// singleton and retained components.
		return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelComponentBuilderImpl(singletonComponent, activityRetainedComponent));
	}

	@Override
	public final ViewModelComponentBuilder getViewModelComponentBuilder() {
		return new ViewModelComponentBuilderImpl(singletonComponent, activityRetainedComponent);
	}

	@Override
	public final Map getViewModelKeys() {
		androidx.room.w_2 mapBuilder = new androidx.room.w_2(10);
		// Keys are class-name strings, each paired with its view model's KeyModule value. put
		// replaces on a duplicate, so every key must stay distinct, even where prefixes repeat.
		mapBuilder.a.put("g7.p3", ClipboardViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("i7.v1", ContactsViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("j7.g0", DevicesViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("k7.l4", FilesViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("l7.e0", JoinViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("m7.r1", RemoteFilesViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("n7.e0", SavedClipsViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("o7.s2", SettingsViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("p7.c0", SharedFolderBrowseViewModel_HiltModules$KeyModule.provide());
		mapBuilder.a.put("l7.a1", SignInViewModel_HiltModules$KeyModule.provide());
		// The map is made read-only before it is wrapped. With ten entries it is never empty here.
		Map map = mapBuilder.a.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(mapBuilder.a);
		return new ClassNameKeyMap(map);
	}

	@Override
	public final void injectCopyClipActivity(CopyClipActivity copyClipActivity) {
		// Fields are filled from application-level providers. Each get() result is cast because
		// the providers are untyped.
		copyClipActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
		copyClipActivity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepository.get();
	}

	@Override
	public final void injectMainActivity(MainActivity mainActivity) {
		// Field names differ from the bound types here: fileRepository receives the
		// ManualTransferRepository, and the two clipboard fields receive the syncer and the
		// controller.
		mainActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
		mainActivity.deviceRepository = (DeviceRepository) singletonComponent.deviceRepository.get();
		mainActivity.fileRepository = (ManualTransferRepository) singletonComponent.manualTransferRepository.get();
		mainActivity.incomingClipboardNotifier = (ClipboardSyncer) singletonComponent.clipboardSyncer.get();
		mainActivity.clipboardAutoPublisher = (ClipboardSyncController) singletonComponent.clipboardSyncController.get();
		mainActivity.accountProfileRefresher = (AccountEmailVerifier) singletonComponent.accountEmailVerifier.get();
	}

	@Override
	public final void injectNotificationCopyActivity(NotificationCopyActivity notificationCopyActivity) {
		notificationCopyActivity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepository.get();
		notificationCopyActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
	}

	@Override
	public final void injectPasteToPritaBexActivity(PasteToPritaBexActivity pasteToPritaBexActivity) {
		pasteToPritaBexActivity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepository.get();
		pasteToPritaBexActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
	}

	@Override
	public final void injectShareReceiverActivity(ShareReceiverActivity shareReceiverActivity) {
		// Six dependencies, the most of any activity here, all from the application component.
		shareReceiverActivity.fileRepository = (ManualTransferRepository) singletonComponent.manualTransferRepository.get();
		shareReceiverActivity.batchRepository = (BatchRepository) singletonComponent.batchRepository.get();
		shareReceiverActivity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepository.get();
		shareReceiverActivity.deviceRepository = (DeviceRepository) singletonComponent.deviceRepository.get();
		shareReceiverActivity.secureShareImportStore = (SecureShareImportStore) singletonComponent.secureShareImportStore.get();
		shareReceiverActivity.tokenStore = (SessionStore) singletonComponent.tokenStore.get();
	}

	@Override
	public final ViewComponentBuilder viewComponentBuilder() {
		// Unlike the fragment builder, this one is created without any parent component.
		return new androidx.core.view.y_2();
	}
}
