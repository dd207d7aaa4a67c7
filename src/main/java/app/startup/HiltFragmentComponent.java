/*
 * Abstract type for the fragment-level scope. It combines the fragment component with entry points
 * for the fragment view model factory and for building view components that are tied to a
 * fragment.
 */
package app.startup;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponent;

public abstract class HiltFragmentComponent implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint,
                                                       ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
                                                       GeneratedComponent {

}
