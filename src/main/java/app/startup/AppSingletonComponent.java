/*
 * Gathers the application-level injector and entry-point interfaces into one abstract type. These
 * cover app and receiver injection, file-ownership and widget accessors, the fragment context
 * flag, and the builders for activity-retained and service components. Marking it
 * SingletonComponent and GeneratedComponent lets Hilt treat a concrete subclass as the application
 * component.
 */
package app.startup;

import com.pritabex.app.PritaBexApp_GeneratedInjector;
import com.pritabex.app.service.NotificationActionReceiver_GeneratedInjector;
import com.pritabex.app.util.OwnedIncomingFileProvider;
import com.pritabex.app.widget.RecentClipsWidgetProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class AppSingletonComponent implements PritaBexApp_GeneratedInjector,
    NotificationActionReceiver_GeneratedInjector,
    OwnedIncomingFileProvider.OwnershipEntryPoint,
    RecentClipsWidgetProvider.WidgetEntryPoint,
    FragmentGetContextFix.FragmentGetContextFixEntryPoint,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    ServiceComponentManager.ServiceComponentBuilderEntryPoint,
    SingletonComponent,
    GeneratedComponent {
}
