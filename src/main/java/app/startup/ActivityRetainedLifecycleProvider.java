/*
 * Adapts Hilt's static lifecycle factory method to Dagger's Provider interface, so a component can
 * wrap it and hand it out.
 */
package app.startup;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.internal.Provider;

public final class ActivityRetainedLifecycleProvider implements Provider<ActivityRetainedLifecycle> {
  /**
   * Keeps no state, so one instance can serve every caller.
   */
  @Override
  public final ActivityRetainedLifecycle get() {
    // Each call asks the factory anew; ActivityRetainedComponentImpl reaches it only through
    // DoubleCheck.provider.
    return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
  }
}
