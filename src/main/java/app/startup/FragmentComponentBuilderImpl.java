package app.startup;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builder for the fragment component; the activity component sets all three enclosing components
 * before handing it out.
 */
public final class FragmentComponentBuilderImpl implements FragmentComponentBuilder {
  public AppComponent singletonComponent;
  public ActivityRetainedComponentImpl retainedComponent;
  public ActivityComponentImpl activityComponent;
  public Fragment fragment;

  @Override
  public final FragmentComponentBuilder fragment(Fragment fragment) {
    this.fragment = Preconditions.checkNotNull(fragment);
    return this;
  }

  @Override
  public final FragmentComponent build() {
    Preconditions.checkBuilderRequirement(fragment, Fragment.class);
    return new FragmentComponentImpl(singletonComponent, retainedComponent, activityComponent);
  }
}
