package app.startup;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;

import app.inject.Provider2;

public final class ActivityRetainedLifecycleProvider implements Provider2 {
  @Override
  public final Object get() {
    // Each call asks the factory anew; ActivityRetainedComponentImpl reaches it only through
    // EncryptedStore.memoize.
    return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
  }
}
