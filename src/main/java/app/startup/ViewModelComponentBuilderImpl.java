/*
 * Builder for the view-model component. Callers set a SavedStateHandle and a ViewModelLifecycle,
 * then call build(). build() checks that both were set and returns a ViewModelComponentImpl whose
 * ten view-model providers point back at the application component.
 */
package app.startup;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Preconditions;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

public final class ViewModelComponentBuilderImpl implements ViewModelComponentBuilder {
  public SavedStateHandle savedStateHandle;
  public ViewModelLifecycle viewModelLifecycle;
  public final AppComponent appComponent;

  public ViewModelComponentBuilderImpl(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedCImpl)
   {
    this.appComponent = appComponent;
  }

  @Override
  public final ViewModelComponent build()
   {
    // build() fails through checkBuilderRequirement if either setter was never called.
    Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
    Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
    ViewModelComponentImpl component = new ViewModelComponentImpl();
    AppComponent appComponent = this.appComponent;
    // Each provider is a ComponentProvider of kind 1, with indexes 0 to 9 in the same order as the
    // fields. AppComponent uses kind 0 for its workers.
    component.contactClipboardViewModelProvider = new ComponentProvider<>(appComponent, 0, 1);
    component.contactsViewModelProvider = new ComponentProvider<>(appComponent, 1, 1);
    component.devicesViewModelProvider = new ComponentProvider<>(appComponent, 2, 1);
    component.filesViewModelProvider = new ComponentProvider<>(appComponent, 3, 1);
    component.joinViewModelProvider = new ComponentProvider<>(appComponent, 4, 1);
    component.remoteBrowseViewModelProvider = new ComponentProvider<>(appComponent, 5, 1);
    component.savedClipsViewModelProvider = new ComponentProvider<>(appComponent, 6, 1);
    component.settingsViewModelProvider = new ComponentProvider<>(appComponent, 7, 1);
    component.browseViewModelProvider = new ComponentProvider<>(appComponent, 8, 1);
    component.signInViewModelProvider = new ComponentProvider<>(appComponent, 9, 1);
    return component;
  }

  @Override
  public final ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedStateHandle)
   {
    // getClass() throws NullPointerException on null, so a null value is rejected here rather than
    // at build(). The builder is returned for chaining.
    savedStateHandle.getClass();
    this.savedStateHandle = savedStateHandle;
    return this;}

  @Override
  public final ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle)
   {
    viewModelLifecycle.getClass();
    this.viewModelLifecycle = viewModelLifecycle;
    return this;}
}
