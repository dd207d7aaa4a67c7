/*
 * Abstract type for the activity-level scope. It gathers into one type the injector interfaces for
 * five activities and the entry points an activity needs: the view model factory, the activity
 * creator, and the fragment and view component builders. ActivityComponentImpl extends it and
 * supplies every method. Code holding the component as a plain object can cast it to one of these
 * interfaces, as HiltFragmentActivity does for the main activity's injector.
 */
package app.startup;

import com.pritabex.app.MainActivity_GeneratedInjector;
import com.pritabex.app.service.NotificationCopyActivity_GeneratedInjector;
import com.pritabex.app.service.PasteToPritaBexActivity_GeneratedInjector;
import com.pritabex.app.service.ShareReceiverActivity_GeneratedInjector;
import com.pritabex.app.widget.CopyClipActivity_GeneratedInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponent;

public abstract class HiltActivityComponent implements MainActivity_GeneratedInjector,
                                                       NotificationCopyActivity_GeneratedInjector,
                                                       PasteToPritaBexActivity_GeneratedInjector,
                                                       ShareReceiverActivity_GeneratedInjector,
                                                       CopyClipActivity_GeneratedInjector, ActivityComponent,
                                                       DefaultViewModelFactories.ActivityEntryPoint,
                                                       HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
                                                       FragmentComponentManager.FragmentComponentBuilderEntryPoint,
                                                       ViewComponentManager.ViewComponentBuilderEntryPoint,
                                                       GeneratedComponent {

}
