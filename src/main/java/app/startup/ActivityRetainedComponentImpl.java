/*
 * Holds the activity-retained scope. It keeps a link to the application component, caches one
 * ActivityRetainedLifecycle, and hands out activity component builders wired to both. Every
 * builder points back to this same instance, so activities built from it share that lifecycle.
 */
package app.startup;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

public final class ActivityRetainedComponentImpl extends HiltActivityRetainedComponent {
  public final ActivityRetainedComponentImpl self = this;

  public final AppComponent singletonImpl;

  public final Provider<ActivityRetainedLifecycle> lifecycleProvider;

  public ActivityRetainedComponentImpl(AppComponent singletonImpl) {
    this.singletonImpl = singletonImpl;

    // DoubleCheck makes the first get() build the lifecycle, and every later get() returns that
    // same object.
    this.lifecycleProvider = DoubleCheck.provider(new ActivityRetainedLifecycleProvider());
  }

  @Override
  public final ActivityComponentBuilder activityComponentBuilder() {
    ActivityComponentBuilderImpl builder = new ActivityComponentBuilderImpl();
    builder.singletonComponent = singletonImpl;
    builder.retainedComponent = self;
    return builder;
  }

  @Override
  public final ActivityRetainedLifecycle getActivityRetainedLifecycle() {
    return lifecycleProvider.get();
  }
}
