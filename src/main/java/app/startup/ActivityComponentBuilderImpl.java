package app.startup;

import android.app.Activity;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builder for the activity component; the retained component sets both parent scopes before
 * handing it out.
 */
public final class ActivityComponentBuilderImpl implements ActivityComponentBuilder {
  public AppComponent singletonComponent;
  public ActivityRetainedComponentImpl retainedComponent;
  public Activity activity;

  @Override
  public final ActivityComponentBuilder activity(Activity activity) {
    this.activity = Preconditions.checkNotNull(activity);
    return this;
  }

  @Override
  public final ActivityComponent build() {
    Preconditions.checkBuilderRequirement(activity, Activity.class);
    return new ActivityComponentImpl(singletonComponent, retainedComponent);
  }
}
