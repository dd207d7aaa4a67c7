/*
 * Holds the ten view-model providers set by ViewModelComponentBuilderImpl.build() and exposes them
 * as a key-to-provider map. The assisted map is always empty.
 */
package app.startup;

import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

import androidx.lifecycle.ViewModel;

public final class ViewModelComponentImpl extends ViewModelEntryPointComponent {
  public ComponentProvider<ViewModel> contactClipboardViewModelProvider;

  public ComponentProvider<ViewModel> contactsViewModelProvider;

  public ComponentProvider<ViewModel> devicesViewModelProvider;

  public ComponentProvider<ViewModel> filesViewModelProvider;

  public ComponentProvider<ViewModel> joinViewModelProvider;

  public ComponentProvider<ViewModel> remoteBrowseViewModelProvider;

  public ComponentProvider<ViewModel> savedClipsViewModelProvider;

  public ComponentProvider<ViewModel> settingsViewModelProvider;

  public ComponentProvider<ViewModel> browseViewModelProvider;

  public ComponentProvider<ViewModel> signInViewModelProvider;

  @Override
  public final Map<Class<?>, Object> getHiltViewModelAssistedMap() {
    return Collections.EMPTY_MAP;
  }

  @Override
  public final Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap() {
    // Builds a new map on every call, sized for ten entries. The keys are the view models' class
    // names, and each one maps to a provider field assigned in build().
    MapBuilder<String, Provider<ViewModel>> entries = MapBuilder.newMapBuilder(10);
    entries.put("app.ui.clipboard.ClipboardViewModel", contactClipboardViewModelProvider);
    entries.put("app.ui.contacts.ContactsViewModel", contactsViewModelProvider);
    entries.put("app.ui.devices.DevicesViewModel", devicesViewModelProvider);
    entries.put("app.ui.files.FilesViewModel", filesViewModelProvider);
    entries.put("app.auth.JoinViewModel", joinViewModelProvider);
    entries.put("app.ui.remotefiles.RemoteBrowseViewModel", remoteBrowseViewModelProvider);
    entries.put("app.ui.savedclips.SavedClipsViewModel", savedClipsViewModelProvider);
    entries.put("app.ui.settings.SettingsViewModel", settingsViewModelProvider);
    entries.put("app.ui.sharedfolder.BrowseViewModel", browseViewModelProvider);
    entries.put("app.auth.SignInViewModel", signInViewModelProvider);
    // The read-only map is looked up by class, each name resolved when it is first asked for.
    return LazyClassKeyMap.of(entries.build());
  }
}
