package app.startup;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

import app.activity.ActivityComponentBuilderImpl;
import app.inject.EncryptedStore;
import app.inject.Provider2;

public final class ActivityRetainedComponentImpl extends ErrorLogger {
  public final ActivityRetainedComponentImpl self = this;

  public final AppComponent singletonImpl;

  public final Provider2 lifecycleProvider;

  public ActivityRetainedComponentImpl(AppComponent singletonImpl) {
    this.singletonImpl = singletonImpl;

    // Wrapped once per retained component, so every activity under it reads its lifecycle through
    // this one provider.
    this.lifecycleProvider = EncryptedStore.memoize(new ActivityRetainedLifecycleProvider());
  }

  @Override
  public final ActivityComponentBuilder activityComponentBuilder() {
    // A new builder per call, carrying both parent scopes so the activity component reaches
    // singleton and retained bindings.
    ActivityComponentBuilderImpl builder = new ActivityComponentBuilderImpl();
    builder.singletonComponent = singletonImpl;
    builder.retainedComponent = self;
    return builder;
  }

  @Override
  public final ActivityRetainedLifecycle getActivityRetainedLifecycle() {
    return (ActivityRetainedLifecycle) lifecycleProvider.get();
  }
}
