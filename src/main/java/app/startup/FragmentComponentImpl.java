/*
 * Fragment-level component that forwards view-model factory lookups to the activity component it
 * was built with, and creates builders for view components.
 */
package app.startup;

import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public final class FragmentComponentImpl extends HiltFragmentComponent {
  public final ActivityComponentImpl activityRetainedImpl;

  /**
   * Only the activity component argument is kept; the application and retained components are
   * accepted but not stored.
   */
  public FragmentComponentImpl(AppComponent singletonImpl,
      ActivityRetainedComponentImpl activityRetainedComponentImpl, ActivityComponentImpl activityComponentImpl) {
    this.activityRetainedImpl = activityComponentImpl;
  }

  @Override
  public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
    return activityRetainedImpl.getHiltInternalFactoryFactory();
  }

  @Override
  public final ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
    // Each call returns a fresh builder.
    return new ViewComponentBuilderImpl();
  }
}
